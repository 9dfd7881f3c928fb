/*
 * Holds one snapshot of weather readings as strings and derives drawable names and text colours
 * for the widget. Values arrive from a station text dump, a semicolon-joined text list, an XML
 * feed or individual setters. getTxtData splits the joined text on spaces and hands the tokens to
 * setData. setData maps fixed positions onto fields and recomputes the wind-direction icon.
 * buildActualIcon and buildActualBackground turn a condition keyword and an hour into drawable
 * names, and for clear daytime switch the secondary colour. The fields the widget prints start as
 * "N.D." or "", so a failed download still leaves printable text.
 */
package com.gardanor.meteobellaria;

import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WeatherData {
   boolean veljavnipotatki;
   String current_wind="N.D.";
   String hum="N.D.";
   
   String location = "Bellaria";
   String press="N.D.";
   String pressUnit="";
   String temp="N.D.";
   String winddir="N.D.";
   String tempUnit;
   
   String last_update="N.D.";
   
   /**
    * Used as widget text colours when the background preference is on. color_primary is not
    * reassigned in this class; color_secondary changes only in buildActualBackground.
    */
   String color_primary="#FFFFFF";
   String color_secondary="#FFFFFF";
   
   String windUnit="";

   String today_rainfall;
   String current_rainfall;
   String today_hour_rainfall;
   String last_hour_rainfall;
    	 	  	  	    
   String today_temp_high;
   String today_temp_low;
   String today_press_high;
   String today_press_low;
   String today_max_windspeed;
   String today_max_windgust;
   
   String forecast_icon;
   String actual_icon;
   String actual_background;
   String is_day;
   String is_summer;
   
   String wdir_icon;
   
   String data_odierna;
   String orario;
   
   String avg_windspeed;
   String avg_dir;
   String dew;
   String wchill;
   String heat_index;
   
   String SunRise;
   String UvIndex;
   String SunSet;
   
   String moon_age;
   String moon_phase;
      
   /**
    * Lines are joined with no separator, so only spaces split tokens. Two adjacent spaces yield an
    * empty token, which moves every later value one position to the right.
    */
   public void getTxtData(InputStream in)throws IOException {
      try {
         BufferedReader bufferReader = new BufferedReader(new InputStreamReader(in));

          String stringText = "";

            String line;
            while ((line = bufferReader.readLine()) != null) {
                 stringText = stringText + line;
            }
            String[] explode = stringText.split(" ");
            setData(explode);
      } finally {
         // The caller's stream is closed in every case, including when reading or parsing throws.
         in.close();
      }    
   }
	    
   /**
    * A ";" is added after each line before splitting, so each line becomes one field. A line that
    * itself contains ";" splits into several fields, and trailing empty fields are dropped by
    * split.
    */
   public void getUVIndexData(InputStream in)throws IOException {
      try {
         BufferedReader bufferReader = new BufferedReader(new InputStreamReader(in));

          String stringText = "";

            String line;
            while ((line = bufferReader.readLine()) != null) {
            	 stringText = stringText + line + ";";
            }
            String[] explode = stringText.split(";");
            setUVIndexData(explode);
      } finally {
         in.close();
      }    
   }    
   
   public void setData(String[] values){
      // The highest index read is 51, so at least 52 tokens are needed. Shorter input changes no
      // reading and only recomputes the icon: with the default "N.D." direction that gives "wdir".
      if (values == null || values.length <= 51) {
         wdir_icon = getWindDir(winddir);
         return;
      }
      data_odierna = values[0];
      orario = values[1];
      // Date and time tokens are joined with a space to form the text shown after the widget's
      // update label.
      last_update = data_odierna + " " + orario;
      temp = values[2];
      tempUnit = values[14];
      press = values[10];
      pressUnit = values[15];
      
      today_temp_high = values[26];
      today_temp_low = values[28];
      today_press_high = values[34];
      today_press_low = values[36];
      today_max_windspeed = values[30];
      today_max_windgust = values[32];
      // Position 9 fills both today_rainfall and current_rainfall, and position 8 fills
      // today_hour_rainfall.
      today_rainfall = values[9];
      today_hour_rainfall = values[8];
      
      hum = values[3];
      current_wind = values[5];
      winddir = values[51];
      windUnit = values[13];

      current_rainfall = values[9];
      dew = values[4];
      
      heat_index = values[41];
            
      // The icon is recomputed from the new direction, so it always matches the winddir just
      // parsed.
      wdir_icon =  getWindDir(winddir);
   }
   /*
    * Indice UV: campo 71 senza i primi tre caratteri
    */
   public void setUVIndexData(String[]values){
	   // Needs at least 72 fields and a field 71 of three or more characters; otherwise UvIndex
	   // keeps its previous value. For example, "xyz7" gives "7".
	   if (values == null || values.length <= 71 || values[71].length() < 3) {
		   return;
	   }
	   String uv = values[71].substring(3);
	   UvIndex = uv;
   }
   
   /**
    * Nome dell'immagine wdir_* per la direzione del vento, "wdir" se sconosciuta
    */
  
   public String getWindDir(String wdir){
   
		// The comparison ignores case and accepts the sixteen codes listed, and the lowercased
		// code is kept in the name: "SSO" gives "wdir_sso". Anything else, including "N.D.", gives
		// "wdir".
		if(wdir.toLowerCase().equals("n") || 
		   wdir.toLowerCase().equals("nne") ||
		   wdir.toLowerCase().equals("ne") ||
		   wdir.toLowerCase().equals("ene") ||
		   wdir.toLowerCase().equals("e") ||
		   wdir.toLowerCase().equals("ese") ||
		   wdir.toLowerCase().equals("se") ||
		   wdir.toLowerCase().equals("sse") ||
		   wdir.toLowerCase().equals("s") ||
		   wdir.toLowerCase().equals("sso") ||
		   wdir.toLowerCase().equals("so") ||
		   wdir.toLowerCase().equals("oso") ||
		   wdir.toLowerCase().equals("o") ||
		   wdir.toLowerCase().equals("ono") ||
		   wdir.toLowerCase().equals("no") ||
		   wdir.toLowerCase().equals("nno")){
		   
			return "wdir_" + wdir.toLowerCase();
		}else{
			return "wdir"; //unknown
		}	   
   }
    
	/**
	 * Namespace processing is off, and a null encoding lets the parser detect it from the input.
	 * The stream is closed whatever readData does.
	 */
	public void getXmlData(InputStream in)throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			readData(parser);
		} finally {
			in.close();
		}
	}
    
	private void readData(XmlPullParser parser)throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();           
		// Every event is visited, but only "data" start tags matter, chosen by the value of their
		// first attribute. A data element whose first attribute is "temp" and whose text is "21.4"
		// sets temp to "21.4".
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String tagname = parser.getName();
			switch (eventType) {
				case XmlPullParser.START_TAG:
					if (tagname.equals("data")) {
						
						if(parser.getAttributeValue(0).equals("location")){
							location = readText(parser);
						}else if(parser.getAttributeValue(0).equals("temp")){
							temp = readText(parser);
						}else if(parser.getAttributeValue(0).equals("press")){
							press = readText(parser); 
						}       
					}            
			}            
			eventType = parser.next();
		}
	}   
	
    /**
     * Returns "" when the next event is not text. After text, nextTag moves onto the closing tag
     * so the outer loop continues past the element. nextTag throws if anything other than
     * whitespace and a tag follows.
     */
    private String readText(XmlPullParser parser)throws IOException, XmlPullParserException {
    	String result = "";
    	if (parser.next() == XmlPullParser.TEXT) {                
    		result = parser.getText();
    		parser.nextTag();
        }        
        return result;
    }
    
    public String getLocation(){
    	return location;
    }
    
    public String getTemp(){
    	return temp;
    }
    
    public String getMaxTempToday(){
    	return today_temp_high;
    }
    
    public String getMinTempToday(){
    	return today_temp_low;
    }
    
    public void setTemp(String temp){
    	this.temp = temp;
    }
    
    public String getPress(){
    	return press;
    }
    
    public String getPressUnit(){
    	return pressUnit;
    }
    
    public String getHighPressToday(){
    	return today_press_high;
    }
    
    public String getLowPressToday(){
    	return today_press_low;
    }
    
    public void setPress(String pressure){
    	this.press = pressure;
    }
    
    public String getHum(){
    	return hum;
    }

    public void setHum(String hum){
    	this.hum = hum;
    }
    
    public String getWind(){
    	return current_wind;
    }
       
    public void setWind(String wind){
    	this.current_wind = wind;
    }
    
    public String getWindUnit(){
    	return windUnit;
    }
    
    public void setWindUnit(String unit){
    	this.windUnit = unit;
    }

    public String getWindDirection(){
    	return winddir;
    }
    
    public void setWindDirection(String dir){
    	this.winddir = dir;
    }
    
    public String getWindSpeedToday(){
    	return today_max_windspeed;
    }
    
    public String getWindGustToday(){
    	return today_max_windgust;
    }
    
    public String getRainToday(){
    	return today_rainfall;
    }
    
    /**
     * Reads today_rainfall, and setCurrentRain writes it, the same field getRainToday returns;
     * current_rainfall has no getter in this class.
     */
    public String getCurrentRain(){
    	return today_rainfall;
    }
    
    public void setCurrentRain(String rainfall){
    	this.today_rainfall = rainfall;
    }
    
    public String getDewPoint(){
    	return dew;
    }
    
    public void setDewPoint(String dew_point){
    	this.dew = dew_point;
    }
    
    public String getHeatIndex(){
    	return heat_index;
    }
    
    public void setHeatIndex(String heat_index){
    	this.heat_index = heat_index;
    }
    
    /**
     * last_hour_rainfall is filled only through setRainRate; setData does not touch it.
     */
    public String getRainRate(){
    	return last_hour_rainfall;
    }
    
    public String getRainRateToday(){
    	return today_hour_rainfall;
    }
    
    public void setRainRate(String rainrate){
    	this.last_hour_rainfall = rainrate;
    }
    
    public String getUvIndex(){
    	return UvIndex;
    }
    
    public void setUvIndex(String uvindex){
    	UvIndex = uvindex;
    }
    
    public String getDataOdierna(){
    	return data_odierna;
    }
    
    public void setDataOdierna(String data_odierna){
       this.data_odierna = data_odierna;
    }
    
    public String getOrario(){
    	return orario;
    }
    
    public void setOrario(String orario){
       this.orario = orario;
    }
    
    public String getLastUpdate(){
    	return last_update;
    }
    
    public void setLastUpdate(String last_update){
        this.last_update = last_update;
    }
    
    public String getForecastIcon(){
    	return forecast_icon;
    }
    
    public void setForecastIcon(String icon){
       this.forecast_icon = icon;
    }
    
    public String getWindDirIcon(){
        return wdir_icon;
     }
    
    public String getActualIcon(){
        return actual_icon;
     }
    
    public String getActualBackground(){
        return actual_background;
    }
    
    public String getPrimaryColor(){
    	return color_primary;
    }
    
    public String getSecondaryColor(){
    	return color_secondary;
    }
    
    /**
     * Only clear, partlycloudy and mostlycloudy get a day or night suffix, and day means hours 8
     * to 19 inclusive. "partlycloudy" at "19" gives "partlycloudy_d" and at "20" gives
     * "partlycloudy_n". Other keywords, such as "rain", pass through unchanged, and the hour is
     * parsed only for those three.
     */
    public void buildActualIcon(String icon, String hour){
	   	 
        if(icon.equals("clear") || icon.equals("partlycloudy") || icon.equals("mostlycloudy")){
                    
		   	 if(Integer.parseInt(hour)>=8 && Integer.parseInt(hour)<=19){
				actual_icon = icon + "_d";
			 }else{
				actual_icon =  icon + "_n";
			 }
       }else{
		   actual_icon = icon; //unknown, nt etc
       }
   }
   
    /**
     * Keywords are grouped into a few backgrounds, and only the clear and partly groups use the
     * hour, with the same 8 to 19 day range. "mostlysunny" at "10" gives "bg_widget_clear_d" and
     * black secondary text. "mostlycloudy" gives "bg_widget_cloudy" at any hour, although its icon
     * keeps a day or night suffix.
     */
    public void buildActualBackground(String icon, String hour){
	   	 
        if(icon.equals("clear") || icon.equals("sunny") || icon.equals("mostlysunny")){
                    
		   	 if(Integer.parseInt(hour)>=8 && Integer.parseInt(hour)<=19){
				actual_background = "bg_widget_clear_d";
				color_secondary = "#000000";
			 }else{
				actual_background =  "bg_widget_clear_n";
			 }
       }else if(icon.equals("partlycloudy") || icon.equals("partlysunny") || icon.equals("haze")){
		   if(Integer.parseInt(hour)>=8 && Integer.parseInt(hour)<=19){
			   actual_background = "bg_widget_partly_d";
			}else{
			   actual_background =  "bg_widget_partly_n";
			}
	   }else if(icon.equals("rain") || icon.equals("flurries") || icon.equals("tstorms")){
		   actual_background =  "bg_widget_rain";
       }else if(icon.equals("snow") || icon.equals("sleet")){
    	   actual_background =  "bg_widget_snow";
       }else if(icon.equals("cloudy") || icon.equals("fog")){
    	   // The name is built from the keyword itself: "cloudy" gives "bg_widget_cloudy" and
    	   // "fog" gives "bg_widget_fog".
    	   actual_background =  "bg_widget_"+icon;
       }else if(icon.equals("mostlycloudy")){
    	   actual_background =  "bg_widget_cloudy";
       }else{
		   actual_background = "widget_background"; //unknown, nt etc
       }
   }
    
    public void setActualIcon(String icon){
       this.actual_icon = icon;
    }
    
    public void setSunset(String sunset){
       this.SunSet = sunset;
    }
    
    public void setSunrise(String sunrise){
       this.SunRise = sunrise;
    }
        
    public void setMoonAge(String moonage){
       this.moon_age = moonage;
    }

    public void setMoonPhase(String moonphase){
    	this.moon_phase = moonphase;
    }


}
