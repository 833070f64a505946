/*
 * Backs a country-name dropdown whose rows show a name plus a flag image loaded over the network
 * by the country's position in the full list. The adapter keeps its own list of (id, name) pairs,
 * which only its filter fills, and getCount, getItem, getItemId and getView all read that list
 * rather than the ArrayAdapter's own storage. Until the filter publishes a result that list is
 * empty, so no rows are shown. When there is at least one match, the filter also rebuilds the base
 * ArrayAdapter contents from the matched names.
 */
package com.sylanix.apps.ludoorg.view

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.ludoorg.R

class CountryNameAdapter(val activity: Activity,
                         names : List<String>, resId: Int)
    : ArrayAdapter<String>(activity, resId, names) {

    private val inflater: LayoutInflater
    /**
     * Copy of the names taken in init, so later clear and add calls on the base adapter do not
     * change what is searched.
     */
    private val namesCopy: List<String>
    private val imageLoader: ImageLoader
    private val imageOptions : DisplayImageOptions
    /**
     * Pairs of 1-based id and name for the rows on show; each published filter result replaces the
     * whole list.
     */
    private val searchedCountries: MutableList<Pair<Int, String>> = mutableListOf()

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
                val results = Filter.FilterResults()
                // A null constraint leaves values null and count 0, so publishResults changes
                // nothing.
                constraint?.let {
                    // A fresh list each time so matches from the previous prefix do not pile up.
                    val matches = mutableListOf<Pair<Int, String>>()
                    for (i in namesCopy.indices) {
                        val item = namesCopy[i]
                        // the id is the 1-based position in the full list
                        if (item.lowercase().startsWith(it.toString().lowercase())) {
                            matches.add(Pair(i+1,item))
                        }
                    }
                    // A list of its own; publishResults copies it into searchedCountries.
                    results.values = matches
                    results.count = matches.size
                }
                return results
            }

            override fun publishResults(terms: CharSequence?, results: Filter.FilterResults?) {
                results?.let {
                    // Any non-null result, even an empty one, replaces the shown list, so no
                    // matches means no rows.
                    if (it.values != null) {
                        searchedCountries.clear()
                        searchedCountries.addAll(it.values as List<Pair<Int,String>>)
                        notifyDataSetChanged()
                    }
                    // The base adapter's own items are only rebuilt when there is at least one
                    // match; after an empty result they keep the previous names.
                    if ((it.values != null) && ((it.values as MutableList<Pair<Int,String>>).isNotEmpty())) {
                        this@CountryNameAdapter.clear()
                        for (res in it.values as MutableList<Pair<Int,String>>) {
                            this@CountryNameAdapter.add(res.second)
                            notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    override fun getCount(): Int {
        return searchedCountries.size
    }

    override fun getItemId(position: Int): Long {
        // Returns the 1-based id from filtering, not the row position.
        return searchedCountries[position].first.toLong()
    }

    override fun getItem(position: Int): String {
        return searchedCountries[position].second
    }

    override fun getView(position: Int, oldView: View?, parent: ViewGroup): View {
        var mView = oldView
        if (mView == null) {
            mView = inflater.inflate(R.layout.item_country_name, parent, false)
        }

        val itemCountry = searchedCountries[position]
        val countryNameTxt = mView.findViewById<TextView>(R.id.country_name_txt)!!
        countryNameTxt.text = itemCountry.second

        // flag images are named after the country id
        val flagUri = activity.getString(R.string.server_url) + "ludo/countries/" + itemCountry.first + ".png"
        imageLoader.displayImage(flagUri, mView.findViewById<ImageView>(R.id.country_flag_img), imageOptions)

        return mView!!
    }

    init {
        // The loader is a process-wide singleton; it is configured only on first use and then
        // shared with any other caller.
        var imageLoader = ImageLoader.getInstance()
        if (!imageLoader.isInited) {
            val config = ImageLoaderConfiguration
                .Builder(activity)
                .build()
            imageLoader.init(config)
        }
        this.imageLoader = imageLoader

        // Flags are cached in memory and on disk, so rebinding a row can reuse a flag that is
        // already loaded.
        val options : DisplayImageOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build()

        this.imageOptions = options

        this.inflater = activity.getLayoutInflater()
        this.namesCopy = names.toList()
    }
}
