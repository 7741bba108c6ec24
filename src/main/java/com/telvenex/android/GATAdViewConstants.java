/*
 * Holds the XML layout attribute names for an ad view as shared string constants.
 */
package com.telvenex.android;

public interface GATAdViewConstants {
  String xml_layout_attribute_adspace_name = "adspace_name";
  String xml_layout_attribute_adcategory = "adcategory";
  String xml_layout_attribute_adtype = "adtype";
  String xml_layout_attribute_logLevel = "logLevel";
}
