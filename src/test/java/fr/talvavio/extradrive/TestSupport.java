package fr.talvavio.extradrive;

import com.amazonaws.mobile.AWSMobileClient;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** What every test needs: a fresh folder for the AWS stand-ins, and the codes they "e-mail". */
public final class TestSupport {

    private TestSupport() {
    }

    /** Points the stand-ins at a new empty folder and forgets the AWS client of an earlier test. */
    public static File freshStandIn() throws Exception {
        File dir = Files.createTempDirectory("aws-standin").toFile();
        System.setProperty("aws.standin.dir", dir.getPath());
        Field instance = AWSMobileClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return dir;
    }

    /** The last code mailed to this address, or null. */
    public static String lastMailedCode(String email) throws Exception {
        File mail = new File(System.getProperty("aws.standin.dir"), "mail.txt");
        String code = null;
        if (mail.exists()) {
            List<String> lines = Files.readAllLines(mail.toPath(), StandardCharsets.UTF_8);
            for (String line : lines) {
                if (line.startsWith(email + " ")) {
                    code = line.substring(email.length() + 1);
                }
            }
        }
        return code;
    }
}
