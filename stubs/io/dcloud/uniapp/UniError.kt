// Stand-in for the uni-app x runtime's error types: no registry serves them.
package io.dcloud.uniapp

interface IUniError {
	var errCode: Number
}

open class UniError() : Exception() {
	open var errSubject: String = ""
	open var errMsg: String = ""
}
