/*
 * Reads the device capability XML at GlobalVariable.CAPABILITY_XML_PATH with a DOM parser and
 * spreads what it finds over three places: the default SharedPreferences (background colours,
 * entry page, firmware strings), model objects handed to FileDataSource, and static fields of this
 * class. getDeviceCapability does the full parse. It must run before getPaperSizeXML or the
 * functions field can reflect the current file, because both only expose what the last parse left
 * in static state. getModelNameFromXML parses the same file again on its own and writes no shared
 * state.
 */
package com.selvilia.mibox_app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selvilia.database.FileDataSource;
import com.selvilia.mibox_app.Utils;
import com.selvilia.mibox_app.model.DeviceInformationModel;
import com.selvilia.mibox_app.model.DeviceMutualInfoModel;
import com.selvilia.mibox_app.model.DeviceParameterModel;
import com.selvilia.netdeliver.GlobalVariable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All members are static, so the parse results in PaperSize, ModelName and functions are shared by
 * every caller in the process.
 */
public class DeviceCapabilityHelper {

	private static String TAG = DeviceCapabilityHelper.class.getSimpleName();
	/**
	 * Starts as "NoAuto". Each full parse resets it to "NoAuto" once it reaches the ADF options,
	 * and sets it to "Auto" only when an ADF option named predefScanArea offers the value Auto;
	 * getPaperSizeXML returns it.
	 */
	public static String PaperSize = "NoAuto";
	/**
	 * Set from the text of each XMLVersion element, not the Model element, so the last XMLVersion
	 * wins. It is what getDeviceCapability returns on success, it keeps an earlier call's value
	 * when the file has no XMLVersion element, and it is null if it was never set.
	 */
	public static String ModelName;
	/**
	 * Null until a parse first reaches the Functions section. Each such parse replaces it with a
	 * new list of the name attributes of every element child of every Functions element, in
	 * document order, with duplicates kept.
	 */
	public static ArrayList<String> functions;

	/**
	 * Parses the capability file fully, then rewrites the database from what it read. Returns
	 * ModelName on success, or the simple name of the caught exception on failure; a missing file
	 * yields "IOException" because FileNotFoundException is a subclass. NumberFormatException from
	 * parseInt, and NullPointerException when a required attribute is absent, are not caught: they
	 * leave the method and skip the database writes.
	 */
	public static String getDeviceCapability(Context context, FileDataSource fileDataSource, String realModelName) {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// All preference writes go through this one editor and take effect only at the commit
		// below, so an exception before that point drops them.
		SharedPreferences.Editor editor = preferences.edit();

		DeviceInformationModel deviceInformationModel = new DeviceInformationModel();
		DeviceParameterModel deviceParameterModel = new DeviceParameterModel();
		// Collects one DeviceMutualInfoModel per mutual-constraint leaf from both the FB and ADF
		// option trees; after parsing it is saved together with realModelName.
		ArrayList mutualInfoList = new ArrayList<DeviceMutualInfoModel>();

		InputStream is = null;
		try {
			File fXmlFile = new File(GlobalVariable.CAPABILITY_XML_PATH);
			is = new BufferedInputStream(new FileInputStream(fXmlFile));
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities; parsers without these features keep their defaults
			try {
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			// Merges adjacent text nodes and drops empty ones, so the child walks below see at
			// most one text node between elements.
			doc.getDocumentElement().normalize();

			// XMLVersion
			NodeList nodeListXMLVersion = doc
					.getElementsByTagName(DeviceInformationModel.DeviceInformation.XMLVersion.name());
			// Every XMLVersion element is recorded in the information model, and ModelName ends up
			// with the text of the last one.
			for (int i = 0; i < nodeListXMLVersion.getLength(); i++) {
				Node node = nodeListXMLVersion.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					deviceInformationModel.addDeviceInformation(
							DeviceInformationModel.DeviceInformation.XMLVersion.name(), node.getTextContent());
					Log.i(TAG, node.getTextContent());
					ModelName = node.getTextContent();
				}
			}
			
			// "FBFrontBackGroundColor"
			NodeList FBFrontBackGroundColor = doc.getElementsByTagName("FBFrontBackGroundColor");
			// For each FBFrontBackGroundColor element, only direct element children named
			// BackGroundR, BackGroundG or BackGroundB are read. Their text must be a plain
			// integer: "255" stores 255, while "ff" or a padded " 255" throws an uncaught
			// NumberFormatException. A later element with the same name overwrites the earlier
			// value.
			for (int i = 0; i < FBFrontBackGroundColor.getLength(); i++) {
				NodeList BackGroundColor = FBFrontBackGroundColor.item(i).getChildNodes();
				 for (int j = 0; j < BackGroundColor.getLength(); j++) {
					 Node node = BackGroundColor.item(j);
					 if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("BackGroundR")) {
						 editor.putInt("FBFrontBackGroundColorR", Integer.parseInt(node.getTextContent()));
						 Log.e(TAG, " FBFrontBackGroundColorR getTextContent = " + node.getTextContent());
					 } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("BackGroundG")) {
						 editor.putInt("FBFrontBackGroundColorG", Integer.parseInt(node.getTextContent()));
						 Log.e(TAG, " FBFrontBackGroundColorG getTextContent = " + node.getTextContent());						 
					 } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("BackGroundB")) {
						 editor.putInt("FBFrontBackGroundColorB", Integer.parseInt(node.getTextContent()));
						 Log.e(TAG, " FBFrontBackGroundColorB getTextContent = " + node.getTextContent());						 
					 }
				 }
			} 
			
			// "FBRearBackGroundColor"
			NodeList FBRearBackGroundColor = doc.getElementsByTagName("FBRearBackGroundColor");
			// Same scheme as the front flatbed colour, writing the FBRearBackGroundColorR/G/B
			// keys.
			for (int i = 0; i < FBRearBackGroundColor.getLength(); i++) {
				NodeList BackGroundColor = FBRearBackGroundColor.item(i).getChildNodes();
				 for (int j = 0; j < BackGroundColor.getLength(); j++) {
					 Node node = BackGroundColor.item(j);
					 if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("BackGroundR")) {
						 editor.putInt("FBRearBackGroundColorR", Integer.parseInt(node.getTextContent()));
						 Log.e(TAG, " FBRearBackGroundColorR getTextContent = " + node.getTextContent());
					 } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("BackGroundG")) {
						 editor.putInt("FBRearBackGroundColorG", Integer.parseInt(node.getTextContent()));
						 Log.e(TAG, " FBRearBackGroundColorG getTextContent = " + node.getTextContent());						 
					 } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("BackGroundB")) {
						 editor.putInt("FBRearBackGroundColorB", Integer.parseInt(node.getTextContent()));
						 Log.e(TAG, " FBRearBackGroundColorB getTextContent = " + node.getTextContent());						 
					 }
				 }
			} 
			
			// "ADFFrontBackGroundColor"
			NodeList ADFFrontBackGroundColor = doc.getElementsByTagName("ADFFrontBackGroundColor");
			// Same scheme again, for the ADFFrontBackGroundColorR/G/B keys.
			for (int i = 0; i < ADFFrontBackGroundColor.getLength(); i++) {
				NodeList BackGroundColor = ADFFrontBackGroundColor.item(i).getChildNodes();
				 for (int j = 0; j < BackGroundColor.getLength(); j++) {
					 Node node = BackGroundColor.item(j);
					 if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("BackGroundR")) {
						 editor.putInt("ADFFrontBackGroundColorR", Integer.parseInt(node.getTextContent()));
						 Log.e(TAG, " ADFFrontBackGroundColorR getTextContent = " + node.getTextContent());
					 } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("BackGroundG")) {
						 editor.putInt("ADFFrontBackGroundColorG", Integer.parseInt(node.getTextContent()));
						 Log.e(TAG, " ADFFrontBackGroundColorG getTextContent = " + node.getTextContent());						 
					 } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("BackGroundB")) {
						 editor.putInt("ADFFrontBackGroundColorB", Integer.parseInt(node.getTextContent()));
						 Log.e(TAG, " ADFFrontBackGroundColorB getTextContent = " + node.getTextContent());						 
					 }
				 }
			} 

			// "ADFRearBackGroundColor"
			NodeList ADFRearBackGroundColor = doc.getElementsByTagName("ADFRearBackGroundColor");
			// Same scheme again, for the ADFRearBackGroundColorR/G/B keys.
			for (int i = 0; i < ADFRearBackGroundColor.getLength(); i++) {
				NodeList BackGroundColor = ADFRearBackGroundColor.item(i).getChildNodes();
				 for (int j = 0; j < BackGroundColor.getLength(); j++) {
					 Node node = BackGroundColor.item(j);
					 if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("BackGroundR")) {
						 editor.putInt("ADFRearBackGroundColorR", Integer.parseInt(node.getTextContent()));
						 Log.e(TAG, " ADFRearBackGroundColorR getTextContent = " + node.getTextContent());
					 } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("BackGroundG")) {
						 editor.putInt("ADFRearBackGroundColorG", Integer.parseInt(node.getTextContent()));
						 Log.e(TAG, " ADFRearBackGroundColorG getTextContent = " + node.getTextContent());						 
					 } else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("BackGroundB")) {
						 editor.putInt("ADFRearBackGroundColorB", Integer.parseInt(node.getTextContent()));
						 Log.e(TAG, " ADFRearBackGroundColorB getTextContent = " + node.getTextContent());						 
					 }
				 }
			} 
			
			// Date
			NodeList nodeListDate = doc.getElementsByTagName(DeviceInformationModel.DeviceInformation.Date.name());
			for (int i = 0; i < nodeListDate.getLength(); i++) {
				Node node = nodeListDate.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					deviceInformationModel.addDeviceInformation(DeviceInformationModel.DeviceInformation.Date.name(),
							node.getTextContent());
					Log.i(TAG, node.getTextContent());
				}
			}

			// Model
			NodeList nodeListModel = doc.getElementsByTagName(DeviceInformationModel.DeviceInformation.Model.name());
			// The XML's Model text is ignored here: realModelName is added once per Model element
			// and set on the parameter model. For example, a file with two Model elements adds
			// realModelName twice.
			for (int i = 0; i < nodeListModel.getLength(); i++) {
				Node node = nodeListModel.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					deviceInformationModel.addDeviceInformation(DeviceInformationModel.DeviceInformation.Model.name(),
							realModelName);
					deviceParameterModel.setModelName(realModelName);
					Log.i(TAG, "realModelName = " + realModelName);
				}
			}

			//AWIPEntryPage
			NodeList awipEntryPageList = doc.getElementsByTagName("AWIPEntryPage");
			// The default is written first, so the key always has a value after commit. Each
			// AWIPEntryPage element then overwrites it with its text prefixed by a slash, so
			// "index.html" stores "/index.html", and the last element wins.
			editor.putString("AWIPEntryPage", "/AWIP.html");

			for (int i = 0; i < awipEntryPageList.getLength(); i++) {
				Node node = awipEntryPageList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					editor.putString("AWIPEntryPage", "/" + node.getTextContent());
					Log.i(TAG, "AWIPEntryPage = " + node.getTextContent());
				}
			}

			//SystemFWVersion
			NodeList systemFWVersionList = doc.getElementsByTagName("SystemFWVersion");
			// "Not connected" stays only when the file has no SystemFWVersion element; otherwise
			// the last element's text is kept.
			editor.putString("scanner_fw", "Not connected");

			for (int i = 0; i < systemFWVersionList.getLength(); i++) {
				Node node = systemFWVersionList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					editor.putString("scanner_fw", node.getTextContent());
					Log.i(TAG, "SystemFWVersion = " + node.getTextContent());
				}
			}

			//MiBoxVersion
			NodeList miBoxVersionList = doc.getElementsByTagName("MiBoxVersion");
			// Same fallback rule as scanner_fw, applied to the MiBoxVersion elements.
			editor.putString("mibox_fw", "Not connected");

			for (int i = 0; i < miBoxVersionList.getLength(); i++) {
				Node node = miBoxVersionList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					editor.putString("mibox_fw", node.getTextContent());
					Log.i(TAG, "MiBoxVersion = " + node.getTextContent());
				}
			}

			// Commits the colours, entry page and firmware strings before the rest is parsed, so a
			// later exception still leaves them saved. commit writes synchronously on the calling
			// thread.
			editor.commit();
			
			// Manufacture
			NodeList nodeListManufacture = doc
					.getElementsByTagName(DeviceInformationModel.DeviceInformation.Manufacture.name());
			for (int i = 0; i < nodeListManufacture.getLength(); i++) {
				Node node = nodeListManufacture.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					deviceInformationModel.addDeviceInformation(
							DeviceInformationModel.DeviceInformation.Manufacture.name(), node.getTextContent());
					Log.i(TAG, node.getTextContent());
				}
			}

			// FBScanArea
			NodeList nodeListFBScanArea = doc.getElementsByTagName("FBScanArea");
			// Element children are matched by position, not by name: the first gives width
			// min/max, the second gives length min/max, and any others are ignored. For example,
			// min="0010" max="216" then min="10" max="356" adds "10", "216", "10", "356". The
			// parseInt round trip strips leading zeros and rejects non-integers.
			for (int i = 0; i < nodeListFBScanArea.getLength(); i++) {
				NodeList ValuesFBScanArea = nodeListFBScanArea.item(i).getChildNodes();
				// Restarts at each FBScanArea element, so a second such element adds another set
				// of width and length values.
				int j = 0;
				for (int count = 0; count < ValuesFBScanArea.getLength(); count++) {
					Node node = ValuesFBScanArea.item(count);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						// Width
						NamedNodeMap attr = node.getAttributes();
						if (j == 0) {
							deviceInformationModel.addDeviceInformation(
									DeviceInformationModel.DeviceInformation.FBScanAreaWidthMin.name(),
									"" + Integer.parseInt(attr.getNamedItem("min").getNodeValue()));
							deviceInformationModel.addDeviceInformation(
									DeviceInformationModel.DeviceInformation.FBScanAreaWidthMax.name(),
									"" + Integer.parseInt(attr.getNamedItem("max").getNodeValue()));
						}
						// Length
						else if (j == 1) {
							deviceInformationModel.addDeviceInformation(
									DeviceInformationModel.DeviceInformation.FBScanAreaLengthMin.name(),
									"" + Integer.parseInt(attr.getNamedItem("min").getNodeValue()));
							deviceInformationModel.addDeviceInformation(
									DeviceInformationModel.DeviceInformation.FBScanAreaLengthMax.name(),
									"" + Integer.parseInt(attr.getNamedItem("max").getNodeValue()));
						}
						j++;
					}
				}
			}

			// ADFScanArea
			NodeList nodeListADFScanArea = doc.getElementsByTagName("ADFScanArea");
			// Same positional scheme as FBScanArea, with k as the position counter.
			for (int i = 0; i < nodeListADFScanArea.getLength(); i++) {
				NodeList ValuesADFScanArea = nodeListADFScanArea.item(i).getChildNodes();
				int k = 0;
				for (int count = 0; count < ValuesADFScanArea.getLength(); count++) {
					Node node = ValuesADFScanArea.item(count);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						// Width
						NamedNodeMap attr = node.getAttributes();
						if (k == 0) {
							deviceInformationModel.addDeviceInformation(
									DeviceInformationModel.DeviceInformation.ADFScanAreaWidthMin.name(),
									"" + Integer.parseInt(attr.getNamedItem("min").getNodeValue()));
							deviceInformationModel.addDeviceInformation(
									DeviceInformationModel.DeviceInformation.ADFScanAreaWidthMax.name(),
									"" + Integer.parseInt(attr.getNamedItem("max").getNodeValue()));
						}
						// Length
						else if (k == 1) {
							deviceInformationModel.addDeviceInformation(
									DeviceInformationModel.DeviceInformation.ADFScanAreaLengthMin.name(),
									"" + Integer.parseInt(attr.getNamedItem("min").getNodeValue()));
							deviceInformationModel.addDeviceInformation(
									DeviceInformationModel.DeviceInformation.ADFScanAreaLengthMax.name(),
									"" + Integer.parseInt(attr.getNamedItem("max").getNodeValue()));
						}
						k++;
					}
				}
			}

			// FBScanOptions
			NodeList nodeListFBScanOption = doc.getElementsByTagName("FBScanOptions");
			// The walk expects a fixed nesting: option element (name), one element level, value
			// elements (value, alias), one element level, mutual option elements (name), one
			// element level, then mutual value elements (value, alias). Text and comment nodes are
			// skipped at every level, and a missing attribute throws NullPointerException.
			for (int i = 0; i < nodeListFBScanOption.getLength(); i++) {
				NodeList FBScanOptionchildList = nodeListFBScanOption.item(i).getChildNodes();
				for (int j = 0; j < FBScanOptionchildList.getLength(); j++) {
					Node node = FBScanOptionchildList.item(j);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						NamedNodeMap attrFBScanOption = FBScanOptionchildList.item(j).getAttributes();
						String name = attrFBScanOption.getNamedItem("name").getNodeValue();
						NodeList enumerationChildList = node.getChildNodes();
						for (int k = 0; k < enumerationChildList.getLength(); k++) {
							if (enumerationChildList.item(k).getNodeType() == Node.ELEMENT_NODE) {
								NodeList valueChildList = enumerationChildList.item(k).getChildNodes();
								for (int l = 0; l < valueChildList.getLength(); l++) {
									if (valueChildList.item(l).getNodeType() == Node.ELEMENT_NODE) {
										String value = valueChildList.item(l).getAttributes().getNamedItem("value").getNodeValue();
										String alias = valueChildList.item(l).getAttributes().getNamedItem("alias").getNodeValue();
										// Each value element adds one parameter keyed by the
										// option name plus "FB", so flatbed and ADF options with
										// the same name stay distinct.
										deviceParameterModel.addDeviceParameter(name + "FB", value,
												alias);
										NodeList mutualChildList = valueChildList.item(l).getChildNodes();
										for (int m = 0; m < mutualChildList.getLength(); m++) {
											if (mutualChildList.item(m).getNodeType() == Node.ELEMENT_NODE) {
												NodeList mutualValueList = mutualChildList.item(m).getChildNodes();
												for (int n = 0; n < mutualValueList.getLength(); n++) {
													if (mutualValueList.item(n).getNodeType() == Node.ELEMENT_NODE) {
														String option = mutualValueList.item(n).getAttributes()
																.getNamedItem("name").getNodeValue();
														NodeList mutualValue = mutualValueList.item(n).getChildNodes();
														for (int o = 0; o < mutualValue.getLength(); o++) {
															if (mutualValue.item(o).getNodeType() == Node.ELEMENT_NODE) {
																NodeList valueList = mutualValue.item(o).getChildNodes();
																for (int p = 0; p < valueList.getLength(); p++) {
																	if (valueList.item(p).getNodeType() == Node.ELEMENT_NODE) {
																		String mutualCaption = valueList.item(p).getAttributes().getNamedItem("value").getNodeValue();
																		String mutualAlias = valueList.item(p).getAttributes().getNamedItem("alias").getNodeValue();
																		DeviceMutualInfoModel deviceMutualInfoModel = new DeviceMutualInfoModel();
																		// For example, option "resolution" with value "600",
																		// mutual option "colorMode" and mutual value "Gray"
																		// gives the record ("resolutionFB", "600", alias,
																		// "colorMode", "Gray", mutualAlias), logged as
																		// colorMode must be Gray.
																		deviceMutualInfoModel.setDeviceParameter(name + "FB", value,
																				alias, option, mutualCaption, mutualAlias);
																		mutualInfoList.add(deviceMutualInfoModel);

																		Log.e(TAG, realModelName + " FB " + name + " + " + value + " "
																				+ option + " must be " + mutualCaption + ".");
																	}
																}

															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// ADFScanOptions
			NodeList nodeListADFScanOption = doc.getElementsByTagName("ADFScanOptions");
			// Reset here rather than at method start, so a parse that fails before this point
			// keeps the previous PaperSize.
			PaperSize = "NoAuto";

			// Same nesting and record shape as the FB options, with the "ADF" suffix on keys.
			for (int i = 0; i < nodeListADFScanOption.getLength(); i++) {
				NodeList ADFScanOptionchildList = nodeListADFScanOption.item(i).getChildNodes();
				for (int j = 0; j < ADFScanOptionchildList.getLength(); j++) {
					Node node = ADFScanOptionchildList.item(j);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						NamedNodeMap attrADFScanOption = ADFScanOptionchildList.item(j).getAttributes();
						String name = attrADFScanOption.getNamedItem("name").getNodeValue();

						Log.e(TAG, "name = " + name);
						NodeList enumerationChildList = node.getChildNodes();
						for (int k = 0; k < enumerationChildList.getLength(); k++) {
							if (enumerationChildList.item(k).getNodeType() == Node.ELEMENT_NODE) {
								NodeList valueChildList = enumerationChildList.item(k).getChildNodes();
								for (int l = 0; l < valueChildList.getLength(); l++) {
									if (valueChildList.item(l).getNodeType() == Node.ELEMENT_NODE) {
										String value = valueChildList.item(l).getAttributes().getNamedItem("value")
												.getNodeValue();
										String alias = valueChildList.item(l).getAttributes().getNamedItem("alias")
												.getNodeValue();
										deviceParameterModel.addDeviceParameter(name + "ADF", value,
												alias);
										// Exact, case-sensitive match: a value of "auto" leaves
										// PaperSize at "NoAuto", and several Auto entries still
										// just give "Auto".
										if (name.compareTo("predefScanArea") == 0 && value.compareTo("Auto") == 0) {
											PaperSize = "Auto";
										}

										NodeList mutualChildList = valueChildList.item(l).getChildNodes();
										for (int m = 0; m < mutualChildList.getLength(); m++) {
											if (mutualChildList.item(m).getNodeType() == Node.ELEMENT_NODE) {
												NodeList mutualValueList = mutualChildList.item(m).getChildNodes();
												for (int n = 0; n < mutualValueList.getLength(); n++) {
													if (mutualValueList.item(n).getNodeType() == Node.ELEMENT_NODE) {
														String option = mutualValueList.item(n).getAttributes()
																.getNamedItem("name").getNodeValue();
														Log.e(TAG, "Node name " + option);
														NodeList mutualValue = mutualValueList.item(n).getChildNodes();
														for (int o = 0; o < mutualValue.getLength(); o++) {
															if (mutualValue.item(o).getNodeType() == Node.ELEMENT_NODE) {
																NodeList valueList = mutualValue.item(o).getChildNodes();
																for (int p = 0; p < valueList.getLength(); p++) {
																	if (valueList.item(p).getNodeType() == Node.ELEMENT_NODE) {

																		String mutualCaption = valueList.item(p).getAttributes().getNamedItem("value").getNodeValue();
																		String mutualAlias = valueList.item(p).getAttributes().getNamedItem("alias").getNodeValue();
																		DeviceMutualInfoModel deviceMutualInfoModel = new DeviceMutualInfoModel();
																		deviceMutualInfoModel.setDeviceParameter(name + "ADF", value,
																				alias, option, mutualCaption, mutualAlias);
																		mutualInfoList.add(deviceMutualInfoModel);

																		Log.e(TAG, realModelName + " ADF " + name + " = " + value + " "
																				+ option + " must be " + mutualCaption + ".");
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			Utils.appendLog("Capability of Device +++++ paperSize = " + PaperSize, context);

			//Functions
			NodeList nodeListFunctions = doc.getElementsByTagName("Functions");
			// The new list replaces the old one only when parsing gets this far; an earlier
			// exception leaves the previous list in place.
			functions = new ArrayList<>();
			for (int i = 0; i < nodeListFunctions.getLength(); i++) {
				NodeList functionsChildList = nodeListFunctions.item(i).getChildNodes();
				for (int j = 0; j < functionsChildList.getLength(); j++) {
					Node node = functionsChildList.item(j);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						NamedNodeMap attrFunctionsScanOption = node.getAttributes();
						// Every element child must carry a name attribute; otherwise getNamedItem
						// returns null and the resulting NullPointerException leaves the method.
						String name = attrFunctionsScanOption.getNamedItem("name").getNodeValue();
						functions.add(name);
					}
				}
			}
			deviceParameterModel.setFunctions(functions);

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return "ParserConfigurationException";
		} catch (IOException e) {
			e.printStackTrace();
			return "IOException";
		} catch (SAXException e) {
			e.printStackTrace();
			return "SAXException";
		} finally {
			// Closes the stream on every exit path, including the early returns above;
			// closeQuietly ignores a null stream when the file could not be opened.
			IOUtils.closeQuietly(is);
		}

		// Both models are wrapped as single-element lists for addDeviceCapability.
		ArrayList<DeviceInformationModel> deviceInformationModelList = new ArrayList<DeviceInformationModel>();
		deviceInformationModelList.add(deviceInformationModel);

		ArrayList<DeviceParameterModel> deviceParameterModelList = new ArrayList<DeviceParameterModel>();
		deviceParameterModelList.add(deviceParameterModel);

		Log.e(TAG, "mutualInfoList size = " + mutualInfoList.size());
		// Reached only when no exception occurred. deleteAllTables is called before both add
		// calls, so a failed parse makes no store calls at all.
		fileDataSource.deleteAllTables();
		fileDataSource.addDeviceCapability(deviceInformationModelList, deviceParameterModelList);
		fileDataSource.addScanOptionMutualInfo(mutualInfoList, realModelName);

		// Returns the last XMLVersion text, not realModelName.
		return ModelName;
	}

	/**
	 * Only reads the static PaperSize. It reflects the last getDeviceCapability call that reached
	 * the ADF section, or "NoAuto" if none did.
	 */
	public static String getPaperSizeXML() {

		Log.e(TAG, PaperSize+ " "+ PaperSize);
		Log.d(TAG, "<getPaperSizeXML> : PaperSize = " + PaperSize);
		return PaperSize;
	}

	/**
	 * Parses the file independently and returns the text of the last Model element. It returns ""
	 * when the file has no Model element or any caught exception occurs, and it reports failure
	 * only through the log.
	 */
	public static String getModelNameFromXML() {

		String modelName = "";
		InputStream is = null;
		try {
			File fXmlFile = new File(GlobalVariable.CAPABILITY_XML_PATH);
			is = new BufferedInputStream(new FileInputStream(fXmlFile));
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities; parsers without these features keep their defaults
			try {
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();

			// Model
			NodeList nodeListModel = doc.getElementsByTagName(DeviceInformationModel.DeviceInformation.Model.name());
			// Each Model element overwrites modelName, so with several elements the last one in
			// document order wins.
			for (int i = 0; i < nodeListModel.getLength(); i++) {
				Node node = nodeListModel.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Log.d(TAG, "<getModelNameFromXML> : Model.getTextContent() = " + node.getTextContent());
					modelName = node.getTextContent();
				}
			}
		} catch (FileNotFoundException e) {
			Log.w(TAG, "<getModelNameFromXML> : FileNotFoundException");
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			Log.w(TAG, "<getModelNameFromXML> : ParserConfigurationException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.w(TAG, "<getModelNameFromXML> : IOException");
			e.printStackTrace();
		} catch (SAXException e) {
			Log.w(TAG, "<getModelNameFromXML> : SAXException");
			e.printStackTrace();
		} catch (DOMException e) {
			Log.w(TAG, "<getModelNameFromXML> : DOMException");
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(is);
		}
		return modelName;
	}

}
