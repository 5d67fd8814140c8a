package com.soltatra.cypher.misc.cli;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

public class GetCertCmd extends Command {

    @Override
    public int exec(String cmd, String[] args) throws Exception {
        return 0;
    }

    public static class SocketEater extends Thread {

        private Socket m_socket;

        public SocketEater(Socket ss) {
            m_socket = ss;
        }

        @Override
        public void run() {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(
                        m_socket.getInputStream()));
                int achar = -1;
                while ((achar = reader.read()) >= 0) {
                    System.out.print((char) achar);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        // eat this
                    }
                }
                if (m_socket != null) {
                    try {
                        m_socket.close();
                    } catch (Exception e) {
                        // eat this too
                    }
                }
            }
        }
    }
}
