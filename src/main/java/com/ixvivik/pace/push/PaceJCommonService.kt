package com.ixvivik.pace.push

import cn.jpush.android.service.JCommonService

/**
 * JPush core service.
 */
class PaceJCommonService : JCommonService()
