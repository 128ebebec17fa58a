package com.esri.arcgis.discovery.type;

/**
 * The type of a type's object properties.
 */
public class PropertyInfo {
}
