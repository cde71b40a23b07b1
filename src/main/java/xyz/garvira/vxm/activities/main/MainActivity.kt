package xyz.garvira.vxm.activities.main

import androidx.appcompat.app.AppCompatActivity

/** The main screen: its tabs and actions come in with Step 7. */
class MainActivity : AppCompatActivity()
