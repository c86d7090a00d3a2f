/*
 * A mutable holder filled through its setters and then written whole by Gson. No field carries a
 * serialised-name annotation, so each field name is its JSON key and renaming a field changes the
 * output. Setters store what they are given without copying, so later changes to a passed list or
 * array still show in the output.
 */
package nfc;

import android.graphics.Bitmap;

import java.security.PublicKey;
import java.util.List;

/**
 * What the NFC screens read from a passport chip (DG1 MRZ, DG2 face, DG3 fingerprints, DG5 displayed
 * portrait, DG7 signature, DG11 personal details, DG15 public key). Serialised with Gson as the "data" of the result:
 * the images go out as their Base64 data, bitmaps and the key stay on the device (transient).
 */
public class PassportNfcData {

    /**
     * Several fields, such as documentType and optionalData, have a setter but no getter, so in
     * Java they are written but can only be read back from the JSON.
     */
    private String documentNumber;
    private String documentType;
    private String lastName;
    private String firstNames;
    private String gender;
    private String birthDate;
    private String expiryDate;
    private String nationality;
    private String issuingState;
    private String optionalData;

    /**
     * Each image that has a text field is set twice, once as a bitmap and once as Base64; the two
     * setters are independent, so setting only the bitmap leaves the text null.
     */
    private transient Bitmap faceImage;
    private String faceImageData;
    /**
     * Fingerprints have no text field, so they never reach the JSON.
     */
    private transient List<Bitmap> fingerprints;
    private transient Bitmap displayedImage;
    /**
     * displayedImageData and signatureData have setters only, so nothing outside the class reads
     * them back.
     */
    private String displayedImageData;
    private transient Bitmap signature;
    private String signatureData;

    /**
     * None of these fields has a default, so each stays null unless its setter is called.
     */
    private String fullName;
    /**
     * Gson writes each list of strings as a JSON array of strings.
     */
    private List<String> otherNames;
    private String personalNumber;
    private String fullDateOfBirth;
    private List<String> placeOfBirth;
    private List<String> permanentAddress;
    private String telephone;
    private String profession;
    private String title;
    private String personalSummary;
    /**
     * Gson writes a byte array as a JSON array of numbers, not as Base64 like the image fields:
     * the bytes 0x01 and 0xFF come out as [1,-1].
     */
    private byte[] proofOfCitizenship;
    private List<String> otherTravelDocNumbers;
    private String custodyInformation;

    private transient PublicKey publicKey;

    /**
     * The getters return the stored values exactly as they were set, with no formatting.
     */
    public String getDocumentNumber() { return documentNumber; }
    public void setDocumentNumber(String documentNumber) { this.documentNumber = documentNumber; }
    public void setDocumentType(String documentType) { this.documentType = documentType; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getFirstNames() { return firstNames; }
    public void setFirstNames(String firstNames) { this.firstNames = firstNames; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public String getBirthDate() { return birthDate; }
    public void setBirthDate(String birthDate) { this.birthDate = birthDate; }
    public String getExpiryDate() { return expiryDate; }
    public void setExpiryDate(String expiryDate) { this.expiryDate = expiryDate; }
    public String getNationality() { return nationality; }
    public void setNationality(String nationality) { this.nationality = nationality; }
    public String getIssuingState() { return issuingState; }
    public void setIssuingState(String issuingState) { this.issuingState = issuingState; }
    public void setOptionalData(String optionalData) { this.optionalData = optionalData; }

    public void setFaceImage(Bitmap faceImage) { this.faceImage = faceImage; }
    public String getFaceImageData() { return faceImageData; }
    public void setFaceImageData(String faceImageData) { this.faceImageData = faceImageData; }
    public void setFingerprints(List<Bitmap> fingerprints) { this.fingerprints = fingerprints; }
    public void setDisplayedImage(Bitmap displayedImage) { this.displayedImage = displayedImage; }
    public void setDisplayedImageData(String displayedImageData) { this.displayedImageData = displayedImageData; }
    public void setSignature(Bitmap signature) { this.signature = signature; }
    public void setSignatureData(String signatureData) { this.signatureData = signatureData; }

    public void setFullName(String fullName) { this.fullName = fullName; }
    public void setOtherNames(List<String> otherNames) { this.otherNames = otherNames; }
    public void setPersonalNumber(String personalNumber) { this.personalNumber = personalNumber; }
    public void setFullDateOfBirth(String fullDateOfBirth) { this.fullDateOfBirth = fullDateOfBirth; }
    public void setPlaceOfBirth(List<String> placeOfBirth) { this.placeOfBirth = placeOfBirth; }
    public void setPermanentAddress(List<String> permanentAddress) { this.permanentAddress = permanentAddress; }
    public void setTelephone(String telephone) { this.telephone = telephone; }
    public void setProfession(String profession) { this.profession = profession; }
    public void setTitle(String title) { this.title = title; }
    public void setPersonalSummary(String personalSummary) { this.personalSummary = personalSummary; }
    public void setProofOfCitizenship(byte[] proofOfCitizenship) { this.proofOfCitizenship = proofOfCitizenship; }
    public void setOtherTravelDocNumbers(List<String> otherTravelDocNumbers) { this.otherTravelDocNumbers = otherTravelDocNumbers; }
    public void setCustodyInformation(String custodyInformation) { this.custodyInformation = custodyInformation; }

    /**
     * The key has only a setter, so nothing outside the class reads it back.
     */
    public void setPublicKey(PublicKey publicKey) { this.publicKey = publicKey; }
}
