/*
 * Shows one image in its own page: the URL passed to new is stored in the arguments, read lazily,
 * and loaded with Glide into the layout's image view each time the page resumes, with a
 * placeholder drawable while loading or when no URL is given.
 */
package it.obvara.android.rmc.fragments.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import it.obvara.android.rmc.R
import it.obvara.android.rmc.fragments.BaseFragment

class ImageFragment : BaseFragment() {
    override val paddingForPlayerWidget: Boolean = false

    /**
     * Reads the key written by new; null when the fragment was built without arguments or with a
     * null image.
     */
    val image: String? by lazy { arguments?.getString("arg_image") }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

        // Runs only while the fragment is attached to an activity; the image view is this page's
        // own.
        activity?.let {
            Glide.with(it)
                    .load(if (image.isNullOrEmpty()) null else image)
                    .placeholder(R.drawable.components_placeholder)
                    .into(requireView().findViewById(R.id.imageThumb) as ImageView)
        }
    }

    companion object {

        /**
         * Arguments survive re-creation of the fragment, unlike constructor parameters.
         */
        fun new(image: String?): ImageFragment {
            val fragment = ImageFragment()
            val args = Bundle()
            args.putString("arg_image", image)
            fragment.arguments = args
            return fragment
        }
    }
}
