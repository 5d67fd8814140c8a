/*
 * Re-creates keystores from a services passphrase given on the command line. run parses
 * --passphrase and --server into a Configuration and rejects a missing or empty passphrase. It
 * then builds a KeystoreConfigurator from the passphrase, the hostname in the channel
 * configuration and the server flag, and calls configure.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.kernel.ext.security.channel.ChannelConfiguration;
import com.soltatra.space.tools.config.editors.PropertiesFile;
import com.soltatra.space.tools.config.util.ConfFileUtil;
import com.soltatra.tools.tetool.config.SimpleCommand;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.IOException;

public class UpdateKeys extends SimpleCommand {

    @Override
    public void run(String cmd, String[] args) throws Exception {
        
        Configuration configuration = new Configuration();
        // configure throws a RuntimeException for a missing passphrase before any configuration
        // file or keystore is touched.
        configuration.configure(cmd, args);
        
        updateKeystores(configuration);
    }

    private void updateKeystores(Configuration configuration) throws Exception {
        
        KeystoreConfigurator configurator = new KeystoreConfigurator(
                configuration.m_servicesPassphrase.toCharArray(),
                getHostname(),
                configuration.m_isServer);

        // On a server, the old web server keystore passphrase is read from server.properties and
        // handed to configure; an agent install has neither that file nor a web server keystore.
        configurator.configure(configuration.m_isServer ? getOldTomcatKeyStorePassword().toCharArray() : null);
    }

    private String getOldTomcatKeyStorePassword() throws IOException {
        PropertiesFile propertiesFile = new PropertiesFile();
        propertiesFile.load(ConfFileUtil.getFile("${tw.home}/data/config/server.properties"));
        return propertiesFile.get("webserver.keystore.passphrase");
    }

    private String getHostname() throws IOException {
        // The hostname has no fallback here and must come from the channel configuration at its
        // configured path, unlike PassphraseTool, which can fall back to the local host name.
        ChannelConfiguration.load(ChannelConfiguration.getConfigurationPath()); 
        return ChannelConfiguration.getRequiredValue("tw.channel.hostname");
    }
    
    static class Configuration{
        
       
        /**
         * False unless --server appears; it decides whether server.properties is read at all.
         */
        boolean m_isServer;
        String m_servicesPassphrase;

        void configure(String cmd, String[] args) {
            parse(cmd, args);
            validate();
        }
     
        private void parse(String cmd, String [] args)
        {
            parseArguments(createGetopt(cmd, args));
        }


        private Getopt createGetopt(String cmd, String [] args)
        {
            
            // Getopt returns these values as the codes for the long options, matching the cases in
            // parseArguments.
            final int PASSPHRASE_OPTION = 'p';
            final int SVR_OPTION = 's';
            LongOpt[] options = new LongOpt[2];
            options[0] = new LongOpt("passphrase", LongOpt.REQUIRED_ARGUMENT, null, PASSPHRASE_OPTION);
            options[1] = new LongOpt("server", LongOpt.NO_ARGUMENT, null, SVR_OPTION);
             
               // With an empty short option string, only --passphrase and --server are recognised;
               // the passphrase is given as --passphrase=x or as the next argument.
               Getopt getopt = new Getopt(cmd, args, "", options);
            getopt.setOpterr(true);
             
            return getopt;
        }

        private void validate() {
            validateServicePassphrase();
        }

        private void validateServicePassphrase() {
            // The value is null when --passphrase was never given, and empty when it was given as
            // "--passphrase=" with nothing after it.
            if (m_servicesPassphrase == null || m_servicesPassphrase.length() == 0) {
                throw new RuntimeException("Service passphrase must be specified");
            }
        }
        
        private void parseArguments(Getopt getopt) {
            int option;
            while ((option = getopt.getopt()) != -1)
            {
                switch (option)
                {
                    case 'p':
                    m_servicesPassphrase = getopt.getOptarg();
                    break;
    
                    case 's':
                    m_isServer = true;
                    break;
    
                    // An unknown option is reported and skipped, and parsing carries on. A
                    // repeated --passphrase keeps the last value, and non-option arguments are
                    // never read.
                    case '?':                       
                    System.out.println("unknown arg:" + getopt.getOptopt());
                    break;
                }
            }
        }
    }


}
