/*
 * Intent extra key for the title shown in the viewer's top bar.
 */
package su.elletia.brightlist.viewer

const val EXTRA_TITLE: String = "su.elletia.brightlist.extra.TITLE"
