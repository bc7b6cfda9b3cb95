// Stand-in for the Flutter embedding's activity (package c1), which holds the Flutter view.
package c1

open class z : android.app.Activity()
