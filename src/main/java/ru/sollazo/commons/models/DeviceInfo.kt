/*
 * Plain holder of a device's model and identifier strings, without data-class equality.
 */
package ru.sollazo.commons.models

class DeviceInfo (val modelName: String,
			 val modelId: String,
			 val deviceCode: String,
			 val deviceId: String)
