package it.mediaset.radiomodule.api

import android.content.Context

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

import io.reactivex.schedulers.Schedulers

import okhttp3.OkHttpClient

import org.joda.time.LocalTime

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Calls are subscribed on the io scheduler, so a caller may subscribe on the main thread.
 */
class ApiController(context: Context, baseUrl: String, gson: Gson) {
    val api: API = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
        .build()
        .create(API::class.java)
}

/**
 * The same Gson reads the API and stores the preference objects; a LocalTime (alarms) is kept as
 * its ISO text.
 */
fun buildGson(): Gson = GsonBuilder()
    .registerTypeAdapter(LocalTime::class.java, object : TypeAdapter<LocalTime>() {
        override fun write(out: JsonWriter, value: LocalTime) { out.value(value.toString()) }
        override fun read(reader: JsonReader): LocalTime = LocalTime.parse(reader.nextString())
    }.nullSafe())
    .create()
