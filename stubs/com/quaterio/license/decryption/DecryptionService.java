/*
 * Stand-in for the maker's license-manager library (not served by any registry): reading license files.
 */
package com.quaterio.license.decryption;

import com.in2soft.licensemanager.v002.GrantedLicenses;
import com.in2soft.licensemanager.v002.LicenseManagerPackage;
import com.quaterio.license.LicenseManager;
import com.quaterio.license.Service;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

/**
 * Reads license files. A license file is signed, not encrypted: the GrantedLicenses XML document,
 * then one last line with the Base64 SHA256withRSA signature of all the bytes before that line.
 * The signature is checked with the configured public key (Base64 X.509 RSA) before the document
 * is read.
 */
public class DecryptionService implements Service {

	private static final String ALGORITHM = "SHA256withRSA";

	/**
	 * @throws SignatureException
	 *             when the signature does not verify, or no valid public key is configured
	 * @throws IOException
	 *             when the file cannot be read or holds no GrantedLicenses document
	 */
	public GrantedLicenses loadLicensesFromFile(File file) throws IOException, SignatureException {
		return loadLicenses(Files.readAllBytes(file.toPath()));
	}

	/** Verifies and reads the content of a license file. */
	public GrantedLicenses loadLicenses(byte[] content) throws IOException, SignatureException {
		int end = content.length;
		while (end > 0 && Character.isWhitespace(content[end - 1]))
			end--;
		int start = end;
		while (start > 0 && content[start - 1] != '\n')
			start--;
		if (start == 0)
			throw new SignatureException("The license has no signature line");
		byte[] document = Arrays.copyOf(content, start);
		verify(document, new String(content, start, end - start, StandardCharsets.US_ASCII));

		EPackage.Registry.INSTANCE.put(LicenseManagerPackage.eNS_URI, LicenseManagerPackage.eINSTANCE);
		Resource resource = new XMLResourceImpl(URI.createURI("license.xml"));
		resource.load(new ByteArrayInputStream(document), null);
		EObject root = resource.getContents().isEmpty() ? null : resource.getContents().get(0);
		if (!(root instanceof GrantedLicenses))
			throw new IOException("The license holds no granted licenses");
		return (GrantedLicenses) root;
	}

	/**
	 * Checks that the Base64 signature was made over the data by the key of the configured public
	 * key.
	 */
	public void verify(byte[] data, String signature) throws SignatureException {
		String publicKey = LicenseManager.INSTANCE.getProperties().publicKey;
		if (publicKey == null || publicKey.isEmpty())
			throw new SignatureException("No public key is configured");
		try {
			Signature verifier = Signature.getInstance(ALGORITHM);
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
			verifier.update(data);
			if (!verifier.verify(Base64.getDecoder().decode(signature.trim())))
				throw new SignatureException("The signature does not verify");
		} catch (SignatureException e) {
			throw e;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new SignatureException("The signature or the public key is malformed", e);
		}
	}
}
