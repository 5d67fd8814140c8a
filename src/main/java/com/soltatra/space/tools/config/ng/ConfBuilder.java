/*
 * Contract for conf generators: set the properties and output file, then call buildConfig to write
 * it.
 */
package com.soltatra.space.tools.config.ng;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public interface ConfBuilder 
{
   public void setProperties(Properties input);
   
   public void setOutputStream(File outputfile);
   
   public void buildConfig() throws IOException;
}
