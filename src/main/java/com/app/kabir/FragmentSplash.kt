/*
 * Splash fragment that inflates the splash layout, starts its loading indicator and loads a remote
 * icon into the image view once the view exists.
 */
package com.app.kabir

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView

class FragmentSplash : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return  inflater.inflate(R.layout.activity_splash,container,false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<AVLoadingIndicatorView>(R.id.progressBar).show()
        // Picasso downloads in the background and fills the ImageView when the image arrives.
        Picasso.get()
            .load("https://appicons.example/files/icons/icon.png")
            .into( view.findViewById<ImageView>(R.id.imageView))
        super.onViewCreated(view, savedInstanceState)
    }
}
