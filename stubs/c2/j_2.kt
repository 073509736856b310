// Stand-in for the window-layout library's window layout information (minified `c2.j_2`), which is
// not served here: the value a tracker's stream hands to its consumers.
package c2

class j_2
