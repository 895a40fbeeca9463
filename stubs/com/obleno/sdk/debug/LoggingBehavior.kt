// Stand-in for the ObleNo SDK's log levels (see com/obleno/sdk/OblenoSDK.kt).
package com.obleno.sdk.debug

enum class LoggingBehavior { INFORMATIONAL, ERRORS, DEVELOPER_ERRORS }
