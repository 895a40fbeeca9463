/*
 * Turns navigation requests into NavigationCommand values and publishes them with onNext on the
 * application's observableNavigationCommand, so callers need only the RadioApplication they
 * already hold. Every method in the nested object that casts the application to
 * RMCRadioApplication and builds a command from a resource section id plus an optional payload.
 * Whoever subscribes decides what to show. The payload type depends on the section, so the
 * receiving side must cast data to match the method that sent it. The cast throws
 * ClassCastException for any other application class.
 */
package it.obvara.android.rmc.navigation

import it.obvara.android.rmc.R
import it.obvara.android.rmc.application.RMCRadioApplication
import it.mediaset.radiomodule.alarms.Alarm
import it.mediaset.radiomodule.api.MediaItem
import it.mediaset.radiomodule.api.News
import it.mediaset.radiomodule.api.PlaylistItem
import it.mediaset.radiomodule.api.Song
import it.mediaset.radiomodule.application.RadioApplication

class NavigationManager {

    object that {

        /**
         * Generic entry that sends any section id with no payload; the helpers below differ only
         * in the fixed id and the payload they attach.
         */
        fun goSection(application: RadioApplication, sectionId: Int) {
            (application as RMCRadioApplication).observableNavigationCommand.onNext(NavigationCommand(sectionId))
        }

        fun goSectionSleepTime(application: RadioApplication) {
            (application as RMCRadioApplication).observableNavigationCommand.onNext(NavigationCommand(R.id.sectionSleepTime))
        }

        /**
         * The programme id goes out as data and may be null.
         */
        fun goSectionReplicheDelProgramma(application: RadioApplication, programmaId: String?) {
            (application as RMCRadioApplication).observableNavigationCommand.onNext(NavigationCommand(R.id.sectionReplicheProgramma, programmaId))
        }

        fun goSectionPlaylistItems(application: RadioApplication, playlistItem: PlaylistItem) {
            (application as RMCRadioApplication).observableNavigationCommand.onNext(NavigationCommand(R.id.sectionPlaylistItems, playlistItem))
        }

        /**
         * Slug and name travel as one Pair with the slug first, so the receiver must read first as
         * slug and second as name.
         */
        fun goSectionPodcastAudio(application: RadioApplication, podcastSlug: String?, podcastName: String?) {
            (application as RMCRadioApplication).observableNavigationCommand.onNext(NavigationCommand(R.id.sectionPodcastAudio, Pair(podcastSlug, podcastName)))
        }

        fun goSectionNewsDettaglio(application: RadioApplication, news: News) {
            (application as RMCRadioApplication).observableNavigationCommand.onNext(NavigationCommand(R.id.sectionNewsDettaglio, news))
        }

        fun goSectionMediaDettaglio(application: RadioApplication, media: MediaItem) {
            (application as RMCRadioApplication).observableNavigationCommand.onNext(NavigationCommand(R.id.sectionMediaDettaglio, media))
        }

        fun goSectionPalinsenstoDettaglio(application: RadioApplication, id: String) {
            (application as RMCRadioApplication).observableNavigationCommand.onNext(NavigationCommand(R.id.sectionPalinsestoDettaglio, id))
        }

        /**
         * The alarm is nullable, so this command's data can be null.
         */
        fun goSectionAddEditSveglia(application: RadioApplication, sveglia: Alarm?) {
            (application as RMCRadioApplication).observableNavigationCommand.onNext(NavigationCommand(R.id.sectionAddEditSveglia, sveglia))
        }

        fun openMenuSong(application: RadioApplication, song: Song?) {
            (application as RMCRadioApplication).observableNavigationCommand.onNext(NavigationCommand(R.id.sectionMenuSongDetailOpen, song))
        }

        /**
         * Like sendSms below, this only emits a section id with no payload.
         */
        fun openTv(application: RadioApplication) {
            (application as RMCRadioApplication).observableNavigationCommand.onNext(NavigationCommand(R.id.sectionTvRadio))
        }

        fun sendSms(application: RadioApplication) {
            (application as RMCRadioApplication).observableNavigationCommand.onNext(NavigationCommand(R.id.sectionSmsDiretta))
        }
    }
}
