/*
 * Retrofit callback that takes the fetched stream list, drops streams outside the repository's
 * known categories when adult content is hidden, and stores the result in ChannelRepository. It
 * then adds the first stream as a favorite on the IO dispatcher if no favorites exist, and on the
 * main thread hides the progress bar and calls continueOnCreate. An unsuccessful response, a null
 * body or a network failure all go to login.
 */
package uptv.team.uptvplayer

import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import uptv.team.uptvplayer.data.ChannelRepository
import uptv.team.uptvplayer.data.XtreamStream
import uptv.team.uptvplayer.database.FavoriteChannel

internal class StreamsCallback(private val activity: MainActivity) : Callback<List<XtreamStream>> {
    override fun onResponse(
        call: Call<List<XtreamStream>>,
        response: Response<List<XtreamStream>>,
    ) {
        if (response.isSuccessful && response.body() != null) {
            var streams = response.body()
            val session = activity.sessionManager
            // Keeps only streams whose categoryId appears in the repository's category list.
            if (session.isAdultContentHidden()) {
                val categories = ChannelRepository.categories
                // Ids may be null; a stream with a null categoryId is kept only if some category
                // also has a null id.
                val allowedCategoryIds: MutableList<String?> = ArrayList()
                for (category in categories) {
                    allowedCategoryIds.add(category.categoryId)
                }

                val filteredStreams: MutableList<XtreamStream> = ArrayList()
                for (stream in streams!!) {
                    if (allowedCategoryIds.contains(stream.categoryId)) {
                        filteredStreams.add(stream)
                    }
                }
                streams = filteredStreams
            }
            ChannelRepository.allStreams = streams!!

            activity.lifecycleScope.launch(Dispatchers.IO) {
                val db = activity.db
                val existingFavorites = db.favoriteDao().getAllFavorites()
                // Smart initialization: Only if list is empty and there are channels
                if (existingFavorites.isEmpty() && streams!!.isNotEmpty()) {
                    db.favoriteDao()
                        .addToFavorites(FavoriteChannel(streams[0].streamId, 0))
                }
                // View changes and continueOnCreate run on the main thread after the database work
                // finishes.
                withContext(Dispatchers.Main) {
                    activity.progressBar.visibility = View.GONE
                    activity.continueOnCreate()
                }
            }
        } else {
            activity.goToLogin()
        }
    }

    override fun onFailure(call: Call<List<XtreamStream>>, t: Throwable) {
        activity.goToLogin()
    }
}
