/*
 * Runs the LDAP command-line tool in-process and captures what it prints. runCliTuple swaps
 * System.in, System.out and System.err for in-memory streams, calls LdapCli.main, then puts the
 * originals back, and runCli keeps only standard output. LdapCliServer holds one LdapCli instance
 * so that start and stop act on the same server.
 */
package io.confluent.testing.ldap.cli.util;

import io.confluent.testing.ldap.cli.LdapCli;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class CliExecutionUtil {

  public static class CliOutputs {
    public final String sysOut;
    public final String sysErr;

    public CliOutputs(String sysOut, String sysErr) {
      this.sysOut = sysOut;
      this.sysErr = sysErr;
    }
  }

  public static String runCli(String... args) {
    return runCliTuple(args).sysOut;
  }

  public static CliOutputs runCliTuple(String... args) {
    ByteArrayOutputStream sysOut = new ByteArrayOutputStream();
    ByteArrayOutputStream sysErr = new ByteArrayOutputStream();

    InputStream ogSystemIn = System.in;
    PrintStream ogSystemOut = System.out;
    PrintStream ogSystemErr = System.err;
    // Returned unchanged, with both strings empty, if the UTF-8 stream setup throws.
    CliOutputs outputs = new CliOutputs("", "");

    try {
      // Input is an empty stream, so anything the tool reads sees end of input at once.
      System.setIn(new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8)));
      System.setOut(new PrintStream(sysOut, false, "UTF-8"));
      System.setErr(new PrintStream(sysErr, false, "UTF-8"));
      LdapCli.main(args);
      outputs = new CliOutputs(sysOut.toString("UTF-8"), sysErr.toString("UTF-8"));
    } catch (UnsupportedEncodingException uee) {
      uee.printStackTrace(ogSystemOut);
    } finally {
      System.setIn(ogSystemIn);
      System.setOut(ogSystemOut);
      System.setErr(ogSystemErr);
    }
    return outputs;
  }

  public static class LdapCliServer {
    private LdapCli ldapCli = new LdapCli();
    private String[] args;

    public LdapCliServer(String... args) {
      this.args = args;
    }

    public void start() {
      ldapCli.doMain(args);
    }

    public void stop() {
      ldapCli.shutdownServer();
    }
  }
}
