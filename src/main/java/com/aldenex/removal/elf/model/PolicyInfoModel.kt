/*
 * Holds a result code, message and nested PolicyInfoObjModel, all with empty defaults, plus a
 * readable toString.
 */
package com.aldenex.removal.elf.model

class PolicyInfoModel {
    var code = 0
    var msg = ""
    var obj = PolicyInfoObjModel()

    override fun toString(): String {
        return "PolicyInfoModel(code=$code, msg='$msg', obj=$obj)"
    }


}
