/*
 * Tests every public method of CheckSignature against a Robolectric package manager that the tests
 * fill in themselves. setUp points the static BA.applicationContext at the test Application and
 * reinstalls the app's own package signed with alpha.der, so each test starts from that state.
 * Tests that need a further package install it after setup. installApp and installOther are
 * package-visible so the printing example can install packages the same way.
 */
package com.garmerio.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import anywheresoftware.b4a.BA;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each job called as a B4A app calls it. alpha.der signs the app; beta.der, issued by alpha, signs
 * a further package. Expected values read off keytool -printcert and openssl x509 -inform der.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckSignatureTest {
    /**
     * These are fixed digests of alpha.der and beta.der, so replacing either resource file means
     * recomputing all six values from the new certificate.
     */
    private static final String ALPHA_MD5 = "7ef54d79d1aef5c3255fdf3437b81b7a";
    private static final String ALPHA_SHA1 = "ba96b7efd10809da137e00e114e792aa522a24cd";
    /**
     * Key hashes end in a newline and the assertions compare exactly, so the expected strings keep
     * it; the example trims it before printing.
     */
    private static final String ALPHA_KEY_HASH = "upa379EICdoTfgDhFOeSqlIqJM0=\n";
    private static final String BETA_MD5 = "590c497f6f9aa3ff0a455dea7e2ce545";
    private static final String BETA_SHA1 = "305665986a7b567f6fb870dcf47b3e8d0a8a3266";
    private static final String BETA_KEY_HASH = "MFZlmGp7Vn9vuHDc9Hs+jQqKMmY=\n";

    /**
     * One BA instance serves every call; the tests give it no state and set only the static
     * applicationContext.
     */
    private final BA ba = new BA();
    private Application app;
    private CheckSignature checkSignature;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // applicationContext is static, so it is reassigned before each test; no test then sees
        // another test's Application.
        BA.applicationContext = app;
        // The version and hash tests depend on these values: version 2.3, code 23, signed with
        // alpha only.
        installApp(app, "2.3", 23, certificate("alpha.der"));
        checkSignature = new CheckSignature();
    }

    private static Signature certificate(String name) throws IOException {
        // The name is resolved from the classpath root; a missing file makes getResourceAsStream
        // return null, so readAllBytes throws NullPointerException rather than IOException.
        try (InputStream in = CheckSignatureTest.class.getResourceAsStream("/" + name)) {
            return new Signature(in.readAllBytes());
        }
    }

    /** Installs the app's own package again, as Android holds it once installed and signed. */
    static void installApp(Application app, String versionName, int versionCode,
            Signature... signatures) throws Exception {
        // Starting from the PackageInfo the manager already holds keeps the package name and
        // application info; only the version fields and signatures are overwritten before
        // installPackage.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.versionName = versionName;
        info.versionCode = versionCode;
        // The varargs keep call order; severalSignaturesGiveTheLastOnesHash relies on beta being
        // the last entry.
        info.signatures = signatures;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    static void installOther(Application app, String packageName, String label,
            Signature signature) {
        // A new PackageInfo gets an applicationInfo with name and label set, since the name and
        // vendor tests read those back.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.signatures = new Signature[] {signature};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void getPackageNameReturnsTheAppsPackage() {
        assertEquals(app.getPackageName(), CheckSignature.getPackageName(ba));
    }

    @Test
    public void getPackageVersionNameReturnsTheInstalledVersionName() {
        assertEquals("2.3", checkSignature.getPackageVersionName(ba));
    }

    @Test
    public void getPackageVersionCodeReturnsTheInstalledVersionCode() {
        assertEquals(23, checkSignature.getPackageVersionCode(ba));
    }

    @Test
    public void md5IsTheSigningCertificatesMd5InLowercaseHex() {
        assertEquals(ALPHA_MD5, checkSignature.md5(ba));
    }

    @Test
    public void keyHashIsBase64OfTheCertificatesSha1WithALineBreak() {
        assertEquals(ALPHA_KEY_HASH, checkSignature.KeyHash(ba));
    }

    @Test
    public void sha1IsTheSigningCertificatesSha1InLowercaseHex() {
        assertEquals(ALPHA_SHA1, checkSignature.sha1(ba));
    }

    /**
     * Each certificate test installs a second package, so label, name, subject, issuer and serial
     * come from com.example.beta and beta.der, not from the app's alpha-signed package.
     */
    @Test
    public void certificateNameIsTheLastPackagesLabel() throws Exception {
        installOther(app, "com.example.beta", "Beta", certificate("beta.der"));
        assertEquals("Beta", checkSignature.CertificateName(ba));
    }

    @Test
    public void certificateVendorIsTheLastPackagesName() throws Exception {
        installOther(app, "com.example.beta", "Beta", certificate("beta.der"));
        assertEquals("com.example.beta", checkSignature.CertificateVendor(ba));
    }

    @Test
    public void certificateSubjectIsTheLastCertificatesSubject() throws Exception {
        installOther(app, "com.example.beta", "Beta", certificate("beta.der"));
        // Subject and issuer differ because alpha issued beta; a self-signed certificate would
        // give the same string for both.
        assertEquals("CN=beta, O=Garmerio Test", checkSignature.CertificateSubject(ba));
    }

    @Test
    public void certificateIssuerIsTheLastCertificatesIssuer() throws Exception {
        installOther(app, "com.example.beta", "Beta", certificate("beta.der"));
        assertEquals("CN=alpha, O=Garmerio Test", checkSignature.CertificateIssuer(ba));
    }

    @Test
    public void certificateGetSerialNumberIsTheLastCertificatesSerialInDecimal() throws Exception {
        installOther(app, "com.example.beta", "Beta", certificate("beta.der"));
        assertEquals("1070867943765857267", checkSignature.CertificateGetSerialNumber(ba));
    }

    @Test
    public void aMissingAppPackageGivesTheLookupSentinels() {
        // Removing the app's own package makes every lookup fail; the methods must return these
        // fallback strings and -1 instead of throwing.
        shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
        assertEquals("?", checkSignature.getPackageVersionName(ba));
        assertEquals(-1, checkSignature.getPackageVersionCode(ba));
        assertEquals("Name no Found", checkSignature.md5(ba));
        assertEquals("Name no Found", checkSignature.KeyHash(ba));
        assertEquals("Name no Found", checkSignature.sha1(ba));
    }

    @Test
    public void severalSignaturesGiveTheLastOnesHash() throws Exception {
        // With two signatures on the app, md5, KeyHash and sha1 must all match beta's values, the
        // last in the array.
        installApp(app, "2.3", 23, certificate("alpha.der"), certificate("beta.der"));
        assertEquals(BETA_MD5, checkSignature.md5(ba));
        assertEquals(BETA_KEY_HASH, checkSignature.KeyHash(ba));
        assertEquals(BETA_SHA1, checkSignature.sha1(ba));
    }

    @Test
    public void bytesThatAreNoCertificateOnTheLastPackageGiveTheErrorText() {
        // Three bytes cannot be parsed as an X.509 certificate, so each method returns error text;
        // only the prefix is compared because the exception message follows it.
        installOther(app, "com.example.broken", "Broken", new Signature(new byte[] {1, 2, 3}));
        String error = "CertificateExeption java.security.cert.CertificateException";
        assertTrue(checkSignature.CertificateName(ba).startsWith(error));
        assertTrue(checkSignature.CertificateVendor(ba).startsWith(error));
        assertTrue(checkSignature.CertificateSubject(ba).startsWith(error));
        assertTrue(checkSignature.CertificateIssuer(ba).startsWith(error));
        assertTrue(checkSignature.CertificateGetSerialNumber(ba).startsWith(error));
    }
}
