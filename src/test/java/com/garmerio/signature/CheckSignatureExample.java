package com.garmerio.signature;

import static com.garmerio.signature.CheckSignatureTest.installApp;
import static com.garmerio.signature.CheckSignatureTest.installOther;

import android.app.Application;
import android.content.pm.Signature;

import anywheresoftware.b4a.BA;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the hosts' part and prints every job's result; checks nothing. Android installs the app,
 * signed with the first certificate file, and one package per further file; B4A's runtime sets
 * BA.applicationContext and calls the library. Left out of mvn test; run it with
 * mvn -B -q test -Dtest=CheckSignatureExample -Dcerts=alpha.der,beta.der -DversionName=2.3
 * -DversionCode=23
 */
@RunWith(RobolectricTestRunner.class)
public class CheckSignatureExample {
    @Test
    public void printEveryJob() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] certs = System.getProperty("certs").split(",");
        installApp(app, System.getProperty("versionName"),
                Integer.parseInt(System.getProperty("versionCode")), read(certs[0]));
        for (int i = 1; i < certs.length; i++) {
            String name = new File(certs[i]).getName().replaceFirst("\\.[^.]*$", "");
            installOther(app, "example." + name, name, read(certs[i]));
        }

        BA.applicationContext = app;
        CheckSignature check = new CheckSignature();
        BA ba = new BA();
        System.out.println("getPackageName: " + CheckSignature.getPackageName(ba));
        System.out.println("getPackageVersionName: " + check.getPackageVersionName(ba));
        System.out.println("getPackageVersionCode: " + check.getPackageVersionCode(ba));
        System.out.println("md5: " + check.md5(ba));
        System.out.println("KeyHash: " + check.KeyHash(ba).trim());
        System.out.println("sha1: " + check.sha1(ba));
        System.out.println("CertificateName: " + check.CertificateName(ba));
        System.out.println("CertificateVendor: " + check.CertificateVendor(ba));
        System.out.println("CertificateSubject: " + check.CertificateSubject(ba));
        System.out.println("CertificateIssuer: " + check.CertificateIssuer(ba));
        System.out.println("CertificateGetSerialNumber: " + check.CertificateGetSerialNumber(ba));
    }

    private static Signature read(String file) throws Exception {
        return new Signature(Files.readAllBytes(new File(file).toPath()));
    }
}
