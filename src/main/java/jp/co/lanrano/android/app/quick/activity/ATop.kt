/*
 * Shows the top screen and routes its two buttons. Open reads the stored source number from
 * AppUtils.getChoice and starts either the grid or ACrop with that number as an extra, then
 * finishes. Info starts AInfo for a result under requestCodeInfo. AppUtils is set up in onCreate,
 * before any click can read the choice.
 */
package jp.co.lanrano.android.app.quick.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.crop.AppUtils
import jp.co.lanrano.android.app.quick.R

/**
 * Top screen: opens a picture from the source chosen on the info screen, or opens the info screen.
 */
class ATop : AppCompatActivity(), View.OnClickListener {

    private val requestCodeInfo = 300

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_top)
        // Setup runs only when AppUtils reports it is not yet initialized, so recreating this
        // screen does not repeat it.
        if (!AppUtils.isInitialized(applicationContext)) AppUtils.initialize(this)
        findViewById<View>(R.id.topOpenButton).setOnClickListener(this)
        findViewById<View>(R.id.topInfoButton).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        if (view.id == R.id.topOpenButton) {
            // Choice 0 is the in-app gallery; 1, 2 and 3 are ACrop's picker types.
            val choice = AppUtils.getChoice(applicationContext)
            val intent = if (choice == 0) {
                Intent(applicationContext, ImageGridActivity::class.java)
            } else {
                Intent(applicationContext, ACrop::class.java).putExtra("SELECT_GALLERY_TYPE", choice)
            }
            startActivity(intent)
            // Finishing removes the top screen from the back stack, so Back from the opened screen
            // does not return here.
            finish()
        } else if (view.id == R.id.topInfoButton) {
            startActivityForResult(Intent(applicationContext, AInfo::class.java), requestCodeInfo)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the screen and consumes the key, so the default handling never runs for
            // it.
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
