/*
 * Stand-in for the OpenVPN engine's config parser (de.blinkt.openvpn.core): reads an .ovpn file's
 * directives, comments and inline blocks, and makes the profile that the stand-in service uses.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps only the first line of each directive, where OpenVPN lets repeated remote lines give
 * several servers, and splits arguments on whitespace alone, with no quoting, so a quoted value
 * with spaces becomes several arguments.
 */
public class ConfigParser {
    private final Map<String, List<String>> options = new HashMap<String, List<String>>();
    private final HashMap<String, String> inlineBlocks = new HashMap<String, String>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder block = new StringBuilder();
                while (true) {
                    String blockLine = in.readLine();
                    if (blockLine == null) throw new ConfigParseError("Unclosed inline block <" + tag + ">");
                    if (blockLine.trim().equals("</" + tag + ">")) break;
                    block.append(blockLine).append('\n');
                }
                inlineBlocks.put(tag, block.toString());
                continue;
            }
            List<String> args = new ArrayList<String>(Arrays.asList(line.split("\\s+")));
            if (!options.containsKey(args.get(0))) {
                options.put(args.remove(0), args);
            }
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<String> remote = options.get("remote");
        if (remote == null || remote.isEmpty()) throw new ConfigParseError("No remote in the config");
        VpnProfile profile = new VpnProfile();
        profile.remoteHost = remote.get(0);
        profile.remotePort = remote.size() > 1 ? remote.get(1) : argument("port", "1194");
        profile.proto = remote.size() > 2 ? remote.get(2) : argument("proto", "udp");
        profile.authUserPass = options.containsKey("auth-user-pass");
        profile.inlineBlocks.putAll(inlineBlocks);
        return profile;
    }

    private String argument(String option, String byDefault) {
        List<String> args = options.get(option);
        return args == null || args.isEmpty() ? byDefault : args.get(0);
    }

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String reason) {
            super(reason);
        }
    }
}
