// Stand-in for outside code: the operation SDK's OperationAction enum, which no package
// registry serves. Only the constant the gamebox code uses is here.
package com.baidu.operationsdk.commonlib;

public enum OperationAction {
    CUSTOM_DATA
}
