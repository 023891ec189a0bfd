// Stand-in for the uni-app x host runtime's error types (io.dcloud.uniapp), which are not served.
package io.dcloud.uniapp

interface IUniError {
    var errSubject: String
    var errCode: Number
}

open class UniError() : IUniError {
    override var errSubject: String = ""
    override var errCode: Number = 0
}
