/*
 * Plain mutable holder of policy fields, each defaulting to zero or an empty string, with no
 * logic.
 */
package com.aldenex.removal.elf.model

class PolicyInfoObjModel {
    var id: Int = 0
    var privUid: String = ""
    var privContent: String = ""
    var channelId: String = ""
    var channelName: String = ""
    var channelType: String = ""
    var pageUrl: String = ""
    var createDate: String = ""

    /**
     * Only pageUrl is printed, so logged instances hide every other field.
     */
    override fun toString(): String {
        return "PolicyInfoObjModel(pageUrl='$pageUrl')"
    }


}
