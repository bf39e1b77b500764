/*
 * Menu descriptor that carries an Intent and a summary; the summary and short caption default to
 * the caption.
 */
package app.navmenu.impact

import android.content.Intent
import atws.activity.navmenu.NavMenuItemDescriptor

open class IntentMenuItem(caption: String, icon: Int?, val summary: String? = caption, intent: Intent, shortCaption: String = caption) : NavMenuItemDescriptor(caption, shortCaption, icon, intent)
