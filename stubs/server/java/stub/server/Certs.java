package stub.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Stands in for the app server's TLS certificate and for name service: reads stubs/hosts (the
 * names that the test JVM maps to this machine) and makes, with the JDK's keytool, one key and
 * certificate whose names cover them all. Kept in target/stub-server/ (server.p12 and cert.pem)
 * and made anew only when missing, near expiry or lacking a name, so that the server and
 * {@link StubTrustProvider} in any JVM agree on it.
 */
final class Certs {

    static final String PASSWORD = "stub-server";
    static final String ALIAS = "stub-server";

    private Certs() {
    }

    /** The project folder: two levels above the hosts file given to the JVM, else the work folder. */
    static File baseDir() {
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts != null) {
            File dir = new File(hosts).getAbsoluteFile().getParentFile();
            if (dir != null && dir.getParentFile() != null) {
                return dir.getParentFile();
            }
        }
        return new File(".").getAbsoluteFile();
    }

    static File dir() {
        String dir = System.getProperty("stub.server.dir");
        return dir != null ? new File(dir) : new File(baseDir(), "target/stub-server");
    }

    static File hostsFile() {
        String hosts = System.getProperty("jdk.net.hosts.file");
        return hosts != null ? new File(hosts) : new File(baseDir(), "stubs/hosts");
    }

    static File keyStoreFile() {
        return new File(dir(), "server.p12");
    }

    static File certFile() {
        return new File(dir(), "cert.pem");
    }

    /** Every name in the hosts file but localhost. */
    static List<String> hostNames() throws IOException {
        return readHosts(false);
    }

    /** The names on lines tagged "app-server": the app's own server hosts. */
    static List<String> appServerHosts() throws IOException {
        return readHosts(true);
    }

    private static List<String> readHosts(boolean appServerOnly) throws IOException {
        List<String> names = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(hostsFile()), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                int hash = line.indexOf('#');
                String comment = hash >= 0 ? line.substring(hash + 1).trim() : "";
                String entry = (hash >= 0 ? line.substring(0, hash) : line).trim();
                if (entry.isEmpty() || (appServerOnly && !comment.equals("app-server"))) {
                    continue;
                }
                String[] parts = entry.split("\\s+");
                for (int i = 1; i < parts.length; i++) {
                    if (!parts[i].equals("localhost") && !names.contains(parts[i])) {
                        names.add(parts[i]);
                    }
                }
            }
        }
        return names;
    }

    /** The certificate, made first if need be. */
    static X509Certificate certificate() throws Exception {
        ensure();
        try (InputStream in = new FileInputStream(certFile())) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** Makes the key and certificate unless a fitting pair is already there. */
    static synchronized void ensure() throws Exception {
        File dir = dir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        List<String> names = hostNames();
        try (RandomAccessFile lockFile = new RandomAccessFile(new File(dir, "cert.lock"), "rw");
             FileLock ignored = lockFile.getChannel().lock()) {
            if (fits(names)) {
                return;
            }
            keyStoreFile().delete();
            certFile().delete();
            StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
            for (String name : names) {
                san.append(",dns:").append(name);
            }
            keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "825", "-dname", "CN=stub-server", "-ext", san.toString(),
                    "-keystore", keyStoreFile().getPath(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-keypass", PASSWORD, "-noprompt");
            keytool("-exportcert", "-rfc", "-alias", ALIAS, "-keystore", keyStoreFile().getPath(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD, "-file", certFile().getPath());
        }
    }

    private static boolean fits(List<String> names) {
        if (!keyStoreFile().isFile() || !certFile().isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(certFile())) {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            cert.checkValidity(new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
            List<String> covered = new ArrayList<>();
            Collection<List<?>> sans = cert.getSubjectAlternativeNames();
            if (sans != null) {
                for (List<?> san : sans) {
                    covered.add(String.valueOf(san.get(1)));
                }
            }
            return covered.containsAll(names);
        } catch (Exception e) {
            return false;
        }
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        for (String arg : args) {
            command.add(arg);
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                out.append(line).append('\n');
            }
        }
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }
}
