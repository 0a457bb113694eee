/*
 * Builds a recording wrapper around each data source the upstream factory creates.
 */
package com.garbevan.ultimate

import androidx.media3.datasource.DataSource

class RecordingDataSourceFactory(private val upstreamFactory: DataSource.Factory) : DataSource.Factory {
    override fun createDataSource(): DataSource =
        RecordingDataSource(upstreamFactory.createDataSource())
}
