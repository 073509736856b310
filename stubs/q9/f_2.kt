// Stand-in for the marketing SDK's configuration (minified q9.f_2, as the plugin calls it): the
// account credentials, built with f_2.b_2(credentials, mobileCredentials).a().
package q9

class f_2 private constructor(val credentials: String, val mobileCredentials: String) {

    class b_2(private val credentials: String, private val mobileCredentials: String) {
        fun a(): f_2 = f_2(credentials, mobileCredentials)
    }
}
