/*
 * Generates RSA key pairs and keeps private keys as files in a cert folder under the app's files
 * directory, one file per serial number. savePrivateKey writes the key's encoded bytes and
 * getPrivateKey reads them back as PKCS#8; the file name is the only link between a key and its
 * serial number.
 */
package cn.com.selmelin.android.wskh.common;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 设备上的证书密钥，按证书序列号保存在应用私有目录
 */
public class AndroidSecurity {
    private final File dir;

    private AndroidSecurity(Context context) {
        dir = new File(context.getFilesDir(), "cert");
        // Runs on every getInstance call; a folder that already exists is left as is.
        dir.mkdirs();
    }

    public static AndroidSecurity getInstance(Context context) {
        return new AndroidSecurity(context);
    }

    public KeyPair createKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // The pair is only returned; nothing is stored until savePrivateKey is called.
        return generator.generateKeyPair();
    }

    public void savePrivateKey(String SN, PrivateKey key) throws IOException {
        // SN is used directly as the file name, and writing the same SN again replaces the file.
        Files.write(new File(dir, SN).toPath(), key.getEncoded());
    }

    /**
     * 序列号对应的私钥，没有时返回null
     */
    public PrivateKey getPrivateKey(String SN) {
        File file = new File(dir, SN);
        try {
            // A missing file, an unreadable file and bytes that are not an RSA PKCS#8 key all
            // return null, so callers cannot tell these cases apart.
            return file.isFile() ? KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(file.toPath()))) : null;
        } catch (IOException | GeneralSecurityException e) {
            return null;
        }
    }
}
