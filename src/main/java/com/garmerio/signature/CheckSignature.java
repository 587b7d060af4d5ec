/*
 * Reports the running Android app's own package details and the signing certificates of installed
 * packages, exposed to B4A code as a library class. The version and digest methods query
 * PackageManager for this app's own package. The digest methods hash each signing signature with
 * SHA-1 and MD5 and return one encoding of the last signature processed. The certificate methods
 * instead walk every installed package, parse each signature as an X.509 certificate and keep
 * overwriting one result string, so the returned value comes from the last package and certificate
 * visited. No method stores state between calls. The version and digest methods turn failures into
 * text or sentinel numbers, while the certificate methods catch only CertificateException.
 */
package com.garmerio.signature;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import anywheresoftware.b4a.BA;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Metadata read by the B4A tooling when the class is packaged as a library; the short name is the
 * type name B4A code uses.
 */
@BA.Version(1.00f)
@BA.ShortName("CheckSignature")
@BA.Author("Sample-Dev")
public class CheckSignature {
    private BA ba;
    /**
     * Reads the package name from the application context held statically by BA, so no instance is
     * needed; no exception is caught here.
     */
    public static String getPackageName(BA ba) {
        return BA.applicationContext.getPackageName();
    }

    public String getPackageVersionName(BA ba) {
        String _versionName = "";
        try{
            _versionName = BA.applicationContext.getPackageManager()
                    .getPackageInfo(BA.applicationContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields "?", while any other failure yields the exception text
            // prefixed with "Exeption", so callers can tell the two cases apart.
            _versionName = "?";
        }
        catch (Exception e) {
            _versionName = "Exeption " +e.toString();
        }
        return _versionName;
    }
    public int getPackageVersionCode(BA ba) {
        int _versionCode = -1;
        try{
            _versionCode = BA.applicationContext.getPackageManager()
                    .getPackageInfo(BA.applicationContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 means the package was not found and matches the initial value; -2 marks any other
            // failure.
            _versionCode = -1;
        }
        catch (Exception e) {
            _versionCode = -2;
        }
        return _versionCode;
    }
    public String md5(BA ba) {
        String sig ="";
        try {
            // GET_SIGNATURES is needed for info.signatures to be filled in; if it comes back null,
            // the for-each throws NullPointerException, which falls to the generic catch below.
            PackageInfo info = BA.applicationContext.getPackageManager()
                    .getPackageInfo(BA.applicationContext.getPackageName(), PackageManager.GET_SIGNATURES);
            // sig is overwritten on each pass, so with several signatures only the last one's
            // digest is returned; an empty array leaves the empty string.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                byte[] _shaMdB = md.digest();
                StringBuilder _shaMd = new StringBuilder();
                for (byte b : _shaMdB) {
                    // Masking with 0xff turns the signed byte into 0–255 before formatting, so
                    // byte -1 becomes "ff" rather than a sign-extended value, and %02x pads 10 to
                    // "0a"; each byte gives exactly two lowercase hex digits.
                    _shaMd.append(String.format("%02x", b & 0xff));
                }
                MessageDigest mdmd5 = MessageDigest.getInstance("MD5");
                mdmd5.update(signature.toByteArray());
                byte[] _md5MdB = mdmd5.digest();
                StringBuilder _md5Md = new StringBuilder();
                for (byte b : _md5MdB) {
                    _md5Md.append(String.format("%02x", b & 0xff));
                }
                // MD5 gives 16 bytes, so the result is 32 hex characters.
                sig = _md5Md.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            sig = "Name no Found";
        } catch (NoSuchAlgorithmException e) {
            sig = "No such Algorithm";
        }
        catch (Exception e) {
            sig = "Exeption "+e.toString();
        }
        return sig;
    }
    public String KeyHash(BA ba) {
        String sig ="";
        try {
            PackageInfo info = BA.applicationContext.getPackageManager()
                    .getPackageInfo(BA.applicationContext.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // The "SHA" algorithm name selects SHA-1, which yields a 20-byte digest.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                byte[] _shaMdB = md.digest();
                StringBuilder _shaMd = new StringBuilder();
                for (byte b : _shaMdB) {
                    _shaMd.append(String.format("%02x", b & 0xff));
                }
                // The raw digest bytes are Base64-encoded, not the hex string: 20 bytes encode to
                // 28 characters ending in one "=". The DEFAULT flag also appends a line break, so
                // callers comparing the value may need to trim it.
                sig =Base64.encodeToString(_shaMdB,Base64.DEFAULT);

                MessageDigest mdmd5 = MessageDigest.getInstance("MD5");
                mdmd5.update(signature.toByteArray());
                byte[] _md5MdB = mdmd5.digest();
                StringBuilder _md5Md = new StringBuilder();
                for (byte b : _md5MdB) {
                    _md5Md.append(String.format("%02x", b & 0xff));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            sig = "Name no Found";
        } catch (NoSuchAlgorithmException e) {
            sig = "No such Algorithm";
        }
        catch (Exception e) {
            sig = "Exeption "+e.toString();
        }
        return sig;
    }
    public String sha1(BA ba) {
        String sig ="";
        try {
            PackageInfo info = BA.applicationContext.getPackageManager()
                    .getPackageInfo(BA.applicationContext.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                byte[] _shaMdB = md.digest();
                StringBuilder _shaMd = new StringBuilder();
                for (byte b : _shaMdB) {
                    _shaMd.append(String.format("%02x", b & 0xff));
                }
                // Hex form of the SHA-1 digest: 20 bytes give 40 lowercase characters, taken from
                // the last signature in the array.
                sig = _shaMd.toString();

                MessageDigest mdmd5 = MessageDigest.getInstance("MD5");
                mdmd5.update(signature.toByteArray());
                byte[] _md5MdB = mdmd5.digest();
                StringBuilder _md5Md = new StringBuilder();
                for (byte b : _md5MdB) {
                    _md5Md.append(String.format("%02x", b & 0xff));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            sig = "Name no Found";
        } catch (NoSuchAlgorithmException e) {
            sig = "No such Algorithm";
        }
        catch (Exception e) {
            sig = "Exeption "+e.toString();
        }
        return sig;
    }
    public String CertificateName(BA ba) {
        String Out ="";
        PackageManager pm = BA.applicationContext.getPackageManager();
        // Lists every installed package visible to this app, each with its signatures, so the work
        // grows with the number of installed apps.
        List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            String appName = p.applicationInfo.loadLabel(pm).toString();
            String pkgName = p.packageName;
            StringBuilder Nameout = new StringBuilder();
            Nameout.append("***" + appName + "***" + pkgName + "***");
            // Out is replaced for each package, so the method returns the label of the last
            // package in the list. If a certificate of that package then fails to parse, the error
            // text replaces the label. An empty list returns the empty string.
            Out=appName;
            Signature[] sigs = p.signatures;
            for (Signature sign : sigs) {
                byte[]  cert = sign.toByteArray();
                // Load it with an X509 cert factory...
                ByteArrayInputStream input = new ByteArrayInputStream(cert);
                try {
                    // A failure to get the factory or to parse the bytes throws
                    // CertificateException, the only exception caught. Exceptions raised outside
                    // this try, such as from loadLabel, propagate to the caller.
                    CertificateFactory cf = CertificateFactory.getInstance("X509");
                    X509Certificate c = (X509Certificate) cf
                            .generateCertificate(input);
                    Nameout.append("Certificate subject: " + c.getSubjectDN() + "***");
                    Nameout.append("Certificate issuer: " + c.getIssuerDN() + "***");
                    Nameout.append("Certificate serial number: "
                            + c.getSerialNumber() + "***");
                } catch (CertificateException e) {
                    Out = "CertificateExeption "+e.toString();
                }
            }
        }
        return Out;
    }
    public String CertificateVendor(BA ba) {
        String Out ="";
        PackageManager pm = BA.applicationContext.getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            String appName = p.applicationInfo.loadLabel(pm).toString();
            String pkgName = p.packageName;
            StringBuilder Vendorout = new StringBuilder();
            Vendorout.append("***" + appName + "***" + pkgName + "***");
            // This is the same walk as in CertificateName but keeps the package name, so the
            // result is the last listed package's name, or the parse error that followed it.
            Out = pkgName;
            Signature[] sigs = p.signatures;
            for (Signature sign : sigs) {
                byte[] cert = sign.toByteArray();
                // Load it with an X509 cert factory...
                ByteArrayInputStream input = new ByteArrayInputStream(cert);
                try {
                    CertificateFactory cf = CertificateFactory.getInstance("X509");
                    X509Certificate c = (X509Certificate) cf
                            .generateCertificate(input);
                    Vendorout.append("Certificate subject: " + c.getSubjectDN() + "***");
                    Vendorout.append("Certificate issuer: " + c.getIssuerDN() + "***");
                    Vendorout.append("Certificate serial number: "
                            + c.getSerialNumber() + "***");
                } catch (CertificateException e) {
                    Out = "CertificateExeption "+e.toString();
                }
            }
        }
        return Out;
    }
    public String CertificateSubject(BA ba) {
        String Out ="";
        PackageManager pm = BA.applicationContext.getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            String appName = p.applicationInfo.loadLabel(pm).toString();
            String pkgName = p.packageName;
            StringBuilder Subjectout = new StringBuilder();
            Signature[] sigs = p.signatures;
            for (Signature sign : sigs) {
                byte[] cert = sign.toByteArray();
                // Load it with an X509 cert factory...
                ByteArrayInputStream input = new ByteArrayInputStream(cert);
                try {
                    CertificateFactory cf = CertificateFactory.getInstance("X509");
                    X509Certificate c = (X509Certificate) cf
                            .generateCertificate(input);
                    Subjectout.append("Certificate subject: " + c.getSubjectDN() + "***");
                    // Out takes the subject of each parsed certificate in turn, so the returned
                    // value is the subject of the last certificate of the last package, or the
                    // error text if that parse failed.
                    Out = c.getSubjectDN().toString();
                } catch (CertificateException e) {
                    Out = "CertificateExeption "+e.toString();
                }
            }
        }
        return Out;
    }
    public String CertificateIssuer(BA ba) {
        String Out ="";
        PackageManager pm = BA.applicationContext.getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            String appName = p.applicationInfo.loadLabel(pm).toString();
            String pkgName = p.packageName;
            StringBuilder Issuerout = new StringBuilder();
            Signature[] sigs = p.signatures;
            for (Signature sign : sigs) {
                byte[] cert = sign.toByteArray();
                // Load it with an X509 cert factory...
                ByteArrayInputStream input = new ByteArrayInputStream(cert);
                try {
                    CertificateFactory cf = CertificateFactory.getInstance("X509");
                    X509Certificate c = (X509Certificate) cf
                            .generateCertificate(input);
                    // Issuer distinguished name of the most recently parsed certificate; earlier
                    // values are overwritten in the same way as the subject.
                    Out = c.getIssuerDN().toString();
                } catch (CertificateException e) {
                    Out = "CertificateExeption "+e.toString();
                }
            }
        }
        return Out;
    }
    public String CertificateGetSerialNumber (BA ba) {
        String Out ="";
        PackageManager pm = BA.applicationContext.getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            String appName = p.applicationInfo.loadLabel(pm).toString();
            String pkgName = p.packageName;
            StringBuilder SerialNumberout = new StringBuilder();
            Signature[] sigs = p.signatures;
            for (Signature sign : sigs) {
                byte[] cert = sign.toByteArray();
                // Load it with an X509 cert factory...
                ByteArrayInputStream input = new ByteArrayInputStream(cert);
                try {
                    CertificateFactory cf = CertificateFactory.getInstance("X509");
                    X509Certificate c = (X509Certificate) cf
                            .generateCertificate(input);
                    // The serial number is a BigInteger rendered in decimal, so a serial of 255 is
                    // returned as "255", not as hex.
                    Out = c.getSerialNumber().toString();
                } catch (CertificateException e) {
                    Out = "CertificateExeption "+e.toString();
                }
            }
        }
        return Out;
    }
}
