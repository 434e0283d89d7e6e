/*
 * Function object that calls sourceName on a bound AutoPaperReportActivity, casting the receiver
 * on each call.
 */
package com.elvelix.rasad

import kotlin.jvm.internal.FunctionReferenceImpl

private class SourceNameFunctionReference(receiver: Any) : FunctionReferenceImpl(
    1, receiver, AutoPaperReportActivity::class.java, "sourceName", "sourceName(Ljava/lang/String;)Ljava/lang/String;", 0
), (String) -> Any? {
    override fun invoke(value: String): String = (receiver as AutoPaperReportActivity).sourceName(value)
}
