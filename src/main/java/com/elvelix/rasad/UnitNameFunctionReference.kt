/*
 * Function object that calls unitName on a bound AutoPaperReportActivity, casting the receiver on
 * each call.
 */
package com.elvelix.rasad

import kotlin.jvm.internal.FunctionReferenceImpl

private class UnitNameFunctionReference(receiver: Any) : FunctionReferenceImpl(
    1, receiver, AutoPaperReportActivity::class.java, "unitName", "unitName(Ljava/lang/String;)Ljava/lang/String;", 0
), (String) -> Any? {
    override fun invoke(unit: String): String = (receiver as AutoPaperReportActivity).unitName(unit)
}
