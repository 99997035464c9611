/*
 * Each call to get() builds a new ChannelUpdaterImpl; nothing is cached.
 */
package com.dorberix.update

/**
 * 返回当前渠道的更新实现。
 */
object ChannelUpdaterFactory {
    fun get(): ChannelUpdater = ChannelUpdaterImpl()
}
