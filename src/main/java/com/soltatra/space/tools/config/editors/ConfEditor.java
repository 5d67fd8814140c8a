package com.soltatra.space.tools.config.editors;

import java.io.IOException;

/**
 * An editor of an install's properties file and the conf it generates from them.
 */
public interface ConfEditor
{
   /**
    * The properties being edited.
    */
   PropertiesFile getPropertiesFile();

   /**
    * Writes the properties file, then the conf generated from them.
    */
   void commit() throws IOException;
}
