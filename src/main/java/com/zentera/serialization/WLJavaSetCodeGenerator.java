/*
 * Supplies the statement form used for each value assignment in generated WebLOAD set code,
 * choosing between two plugin calls.
 */
package com.zentera.serialization;

import com.zentera.plugin.SetCodeGenerator;

/**
 * Set code generator to generate Java set code
 */
public class WLJavaSetCodeGenerator extends SetCodeGenerator {

    private static final String SERIALIZATION_USE_PLUGIN_VALUE_SETTER = "com.zentera.serialization.usePluginValueSetter";

    @Override
    protected String getSetExpression(String path, String value){
        // Only a value of "true", in any case, selects PluginValueSetter, which takes the value
        // first; otherwise PluginSetValue takes the path first.
        if (Boolean.getBoolean(SERIALIZATION_USE_PLUGIN_VALUE_SETTER)){
            return "PluginValueSetter("+value+",\t\""+path+"\");";
        } else {	  
            return "PluginSetValue(\""+path+"\", "+value+");";
        }
    }
}
