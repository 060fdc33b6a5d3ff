/*
 * Reads attributes from the element where a shared static XmlResourceParser is positioned, and
 * turns them into an integer or into tutorial action and object codes. A caller sets the parser
 * with setXmlResourceParser and then calls these helpers while the parser stands on each element.
 * Every helper reads that one static parser, so each result depends on where the caller has moved
 * it.
 */
package com.bellefen.kolobok.engine;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.bellefen.kolobok.game.TutorialAction;
import com.bellefen.kolobok.game.TutorialObject;

public class XMLUtil {
	private final static String _TAG = "XMLUtil";
	
	private static XmlResourceParser _xrp;
	
	public static void setXmlResourceParser(XmlResourceParser xrp){
		_xrp = xrp;
	}
	
	/**
	 * Returns 0 when no parser is set, when the attribute is absent, or when it isn't a decimal
	 * integer. For example, "12" gives 12, while "12.5" is logged and gives 0.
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
		// Requires setXmlResourceParser to have been called first, unlike getInteger. Matching is
		// exact and case-sensitive, so "Move" yields 0.
		String value = _xrp.getAttributeValue(null, "type");
		if(value != null){
			if(value.equals("move")){
				ret = TutorialAction.MOVE;
			}else if(value.equals("hide")){
				ret = TutorialAction.HIDE;
			}else if(value.equals("show")){
				ret = TutorialAction.SHOW;	
			}else if(value.equals("open")){
				ret =  TutorialAction.OPEN;	
			}else if(value.equals("attack")){
				ret =  TutorialAction.ATTACK;
			}else if(value.equals("paralize")){
				ret =  TutorialAction.PARALIZE;
			}else if(value.equals("death")){
				ret =  TutorialAction.DEATH;
			}else if(value.equals("float")){
				ret =  TutorialAction.FLOAT;
			}	
		}		
		
		return ret;
	}	
	
	/*
	 * maps the "type" attribute to a tutorial object code, 0 if unknown
	 */
	public static int getTutrorialObjectType(){
		int ret = 0;
		// Same precondition and exact matching as the action lookup: "bucketofwater" maps to
		// BUKET_OF_WATER, while "Bush" gives 0.
		String value = _xrp.getAttributeValue(null, "type");
		if(value != null){
			if(value.equals("bucketofwater")){
				ret = TutorialObject.BUKET_OF_WATER;
			}else if(value.equals("bucketofdough")){
				ret = TutorialObject.BUKET_OF_DOUGH;
			}else if(value.equals("portal")){
				ret = TutorialObject.PORTAL;	
			}else if(value.equals("bush")){
				ret =  TutorialObject.BUSH;	
			}else if(value.equals("mushroom")){
				ret =  TutorialObject.MUSHROOM;
			}else if(value.equals("stone")){
				ret =  TutorialObject.STONE;
			}else if(value.equals("kolobokstrike")){
				ret =  TutorialObject.KOLOBOK_STRIKE;
			}else if(value.equals("snail")){
				ret =  TutorialObject.SNAIL;
			}else if(value.equals("frogleft")){
				ret =  TutorialObject.FROG_LEFT;			
			}else if(value.equals("frogstrike")){
				ret =  TutorialObject.FROG_STRIKE;
			}else if(value.equals("spider")){
				ret =  TutorialObject.SPIDER;
			}else if(value.equals("hedgehog")){
				ret =  TutorialObject.HEDGEHOG;
			}else if(value.equals("water")){
				ret =  TutorialObject.WATER;
			}else if(value.equals("ground")){
				ret =  TutorialObject.GROUND;
			}	
		}		
		
		return ret;
	}	
}
