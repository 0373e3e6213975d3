/*
 * Entry point of the command-line tool. It builds an argparse4j parser with a global --port option
 * and lets each processor in the map add its own subcommand. It then parses the arguments and
 * hands the namespace to the processor whose key matches the chosen subcommand. The server
 * processor is also kept in its own field, so shutdownServer can stop the server it started.
 */
package io.confluent.testing.ldap.cli;

import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.util.HashMap;
import java.util.Map;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparsers;

public class LdapCli {
    
    /**
     * Keys must equal the subcommand names each processor registers, because the parsed subcommand
     * name is looked up here.
     */
    private final Map<String, LdapCliProcessor> cliProcessorMap = new HashMap<>();
    private final ServerCliProcessor serverCliProcessor = new ServerCliProcessor();

    public LdapCli() {
        cliProcessorMap.put("server", serverCliProcessor);
        cliProcessorMap.put("users", new ListUsersCliProcessor());
        cliProcessorMap.put("groups", new ListGroupsCliProcessor());
        cliProcessorMap.put("user", new UserCliProcessor());
        cliProcessorMap.put("group", new GroupCliProcessor());
    }

    public static void main(String[] args) {
        final LdapCli ldapCli = new LdapCli();
        ldapCli.doMain(args);
    }

    public void doMain(String[] args) {
        final ArgumentParser parser = ArgumentParsers.newFor("simple-ldap").build();
        parser
                .addArgument("--port", "-p")
                .help("Port to use.")
                .setDefault(LdapServer.DEFAULT_PORT)
                .type(Integer.class)
                .required(false);

        final Subparsers subparsers = parser.addSubparsers().dest("cliSubparsers");
        // HashMap iteration order decides the order in which subcommands are registered, not the
        // put order above.
        for (final Map.Entry<String, LdapCliProcessor> entry : cliProcessorMap.entrySet()) {
            entry.getValue().intializeSubCommand(subparsers);
        }
        final Namespace ns;
        try {
            ns = parser.parseArgs(args);
        } catch (ArgumentParserException e) {
            // handleError reports the parse failure, and the method then returns without creating
            // a client.
            parser.handleError(e);
            return;
        }

        // The client is created for every subcommand, including server, using the parsed or
        // default port.
        final LdapCrud ldapCrud = new ExampleComLdapCrud(ns.getInt("port"));
        final String cliSubparser = ns.getString("cliSubparsers");
        final LdapCliProcessor ldapProcessor = cliProcessorMap.get(cliSubparser);
        if (ldapProcessor != null) {
            ldapProcessor.process(ns, ldapCrud);
        }
    }

    public void shutdownServer() {
        serverCliProcessor.shutdownServer();
    }
}
