package com.bellefen.kolobok.engine;

import android.content.res.XmlResourceParser;
import android.util.Log;

public class XMLUtil {
	private final static String _TAG = "XMLUtil";
	
	private static XmlResourceParser _xrp;
	
	public static void setXmlResourceParser(XmlResourceParser xrp){
		_xrp = xrp;
	}
	
	/**
	 * Reads an attribute of the parser's current element; returns 0 when no parser is set, the
	 * attribute is absent, or the text is not an integer, so 0 cannot be told apart from a real
	 * zero.
	 */
	public static int	getInteger(String attributeName){
		int ret = 0;
		if(_xrp != null){
			String value = _xrp.getAttributeValue(null, attributeName);
			if(value != null)
				try{
					ret = Integer.parseInt(value);
				}catch(Exception e){
					Log.e(_TAG, "Parse integer", e);
				}
		}
		
		return ret;
	}
	
	/*
	 * maps the "type" attribute to a tutorial action code, 0 if unknown
	 */
	public static int getTutrorialActionType(){
		int ret = 0;
		String value = _xrp.getAttributeValue(null, "type");
		if(value != null){
			if(value.equals("move")){
				ret = 1;
			}else if(value.equals("hide")){
				ret = 2;
			}else if(value.equals("show")){
				ret = 3;	
			}else if(value.equals("open")){
				ret =  4;	
			}else if(value.equals("attack")){
				ret =  5;
			}else if(value.equals("paralize")){
				ret =  6;
			}else if(value.equals("death")){
				ret =  7;
			}else if(value.equals("float")){
				ret =  8;
			}	
		}		
		
		return ret;
	}	
	
	/*
	 * maps the "type" attribute to a tutorial object code, 0 if unknown
	 */
	public static int getTutrorialObjectType(){
		int ret = 0;
		String value = _xrp.getAttributeValue(null, "type");
		if(value != null){
			if(value.equals("bucketofwater")){
				ret = 1;
			}else if(value.equals("bucketofdough")){
				ret = 2;
			}else if(value.equals("portal")){
				ret = 3;	
			}else if(value.equals("bush")){
				ret =  4;	
			}else if(value.equals("mushroom")){
				ret =  5;
			}else if(value.equals("stone")){
				ret =  6;
			}else if(value.equals("kolobokstrike")){
				ret =  7;
			}else if(value.equals("snail")){
				ret =  8;
			}else if(value.equals("frogleft")){
				ret =  9;			
			}else if(value.equals("frogstrike")){
				ret =  10;
			}else if(value.equals("spider")){
				ret =  11;
			}else if(value.equals("hedgehog")){
				ret =  12;
			}else if(value.equals("water")){
				ret =  1113;
			}else if(value.equals("ground")){
				ret =  1114;
			}	
		}		
		
		return ret;
	}	
}
