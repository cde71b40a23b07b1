package base

import androidx.appcompat.app.AppCompatActivity

/** Base of the screens that need none of the signed-in messaging of app.activity.BaseActivity. */
open class BaseActivity : AppCompatActivity()
