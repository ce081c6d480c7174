/*
 * Turns the federated contacts JSON body into a FederatedContactResponse in one forward pass with
 * an android.util.JsonReader. onParse hands the reader to parseResponse, which reads the top-level
 * object. It passes "paging" to parsePaging and each element of "records" to parseContact, which
 * uses parsePhoneNumbers for the nested array. Each helper builds its object field by field, skips
 * keys it does not know, and catches and logs its own failures. A partly bad body therefore still
 * yields an object holding whatever was read before the error.
 */
package com.ixlevan.android.contacts;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.model.contact.FederatedContact;
import com.ixlevan.android.model.contact.FederatedContactAccount;
import com.ixlevan.android.model.contact.FederatedContactPhoneNumber;
import com.ixlevan.android.model.contact.FederatedContactResponse;
import com.ixlevan.android.model.extensioninfo.ProfileImage;
import com.ixlevan.android.service.request.RcRestRequest;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

/**
 * Parses the federated contacts response with a streaming JSON reader.
 */
public class FederatedContactsRequest extends RcRestRequest<FederatedContactResponse> {
    public FederatedContactsRequest(int requestId, Type dataType, RestRequest.HttpMethod httpMethod, String urlTemplate) {
        super(requestId, dataType, httpMethod, urlTemplate);
    }

    /**
     * Replaces mResponseData with the parsed response; parseResponse always returns the object it
     * created, so the result is never null, only empty when nothing could be read.
     */
    @Override
    protected void onParse(Reader reader) {
        mResponseData = parseResponse(reader);
    }


    /**
     * Expects a top-level object. A "paging" or "records" key whose value is JSON null falls
     * through to skipValue, which consumes the null and leaves that part unset. Any exception,
     * including the non-IO ones that parsePaging lets through, is logged here, and the response
     * built so far is returned.
     */
    private FederatedContactResponse parseResponse(Reader inputStream) {
        FederatedContactResponse response = new FederatedContactResponse();
        try {
            JsonReader reader = new JsonReader(inputStream);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // The null guard matters because parsePaging starts with beginObject, which needs
                // an object token; a null value is sent to skipValue instead.
                if ("paging".equals(name) && reader.peek() != JsonToken.NULL) {
                    response.setPaging(parsePaging(reader));
                } else if ("records".equals(name) && reader.peek() != JsonToken.NULL) {
                    // The list is attached only after the array loop ends, so if the loop itself
                    // throws, the response keeps no records at all. Failures inside a single
                    // contact are caught by parseContact and do not end the loop.
                    List<FederatedContact> contacts = new LinkedList<FederatedContact>();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        FederatedContact contact = parseContact(reader);
                        contacts.add(contact);
                    }
                    response.setRecords(contacts);
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (Exception e) {
            Log.e(mApiNameLogTag, "parseFromJsonReader", e);
        }
        return response;
    }

    /**
     * Reads "page" and "totalPages" as ints and skips other keys. Only IOException is caught here.
     * A value that nextInt cannot read as an int throws a non-IO exception, which goes up to
     * parseResponse's catch and ends parsing of the whole response there.
     */
    private FederatedContactResponse.Paging parsePaging(JsonReader reader) {
        FederatedContactResponse.Paging paging = new FederatedContactResponse.Paging();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("page".equals(name)) {
                    paging.setPage(reader.nextInt());
                } else if ("totalPages".equals(name)) {
                    paging.setTotalPages(reader.nextInt());
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            Log.e(mApiNameLogTag, "readPaging", e);
        }
        return paging;
    }

    /**
     * A JSON null for any field is consumed and leaves that field unset. Any other read failure
     * is logged and the contact comes back with only the fields read before it.
     */
    private FederatedContact parseContact(JsonReader reader) {
        FederatedContact contact = new FederatedContact();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Checking for null before dispatching on the key means every typed read below,
                // the nextString and nextBoolean calls and the nested beginObject calls, only ever
                // sees a non-null token.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    continue;
                }
                if ("id".equals(name)) {
                    contact.setId(reader.nextString());
                } else if ("extensionNumber".equals(name)) {
                    contact.setExtensionNumber(reader.nextString());
                } else if ("name".equals(name)) {
                    contact.setName(reader.nextString());
                } else if ("type".equals(name)) {
                    contact.setType(reader.nextString());
                } else if ("firstName".equals(name)) {
                    contact.setFirstName(reader.nextString());
                } else if ("lastName".equals(name)) {
                    contact.setLastName(reader.nextString());
                } else if ("department".equals(name)) {
                    contact.setDepartment(reader.nextString());
                } else if ("email".equals(name)) {
                    contact.setEmail(reader.nextString());
                } else if ("status".equals(name)) {
                    contact.setStatus(reader.nextString());
                } else if ("hidden".equals(name)) {
                    // "hidden" must be a JSON boolean; a string such as "true" makes nextBoolean
                    // throw, and the catch below then returns the contact with only the fields
                    // read so far.
                    contact.setHidden(reader.nextBoolean());
                } else if ("account".equals(name) && reader.peek() != JsonToken.NULL) {
                    // Keeps only the account's "id" and skips every other account key.
                    FederatedContactAccount account = new FederatedContactAccount();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String acctField = reader.nextName();
                        if ("id".equals(acctField)) {
                            account.setId(reader.nextString());
                        } else {
                            reader.skipValue();
                        }
                    }
                    contact.setAccount(account);
                    reader.endObject();
                } else if ("phoneNumbers".equals(name) && reader.peek() != JsonToken.NULL) {
                    contact.setPhoneNumbers(parsePhoneNumbers(reader));
                } else if ("profileImage".equals(name) && reader.peek() != JsonToken.NULL) {
                    // Keeps "uri" and "etag" of the profile image and skips any other key.
                    ProfileImage image = new ProfileImage();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String imageField = reader.nextName();
                        if ("uri".equals(imageField)) {
                            image.setUri(reader.nextString());
                        } else if ("etag".equals(imageField)) {
                            image.setEtag(reader.nextString());
                        } else {
                            reader.skipValue();
                        }
                    }
                    contact.setProfileImage(image);
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (Exception e) {
            Log.e(mApiNameLogTag, "readContact", e);
        }
        return contact;
    }

    /**
     * Expects an array of objects and keeps phoneNumber, type, usageType and hidden from each.
     * Only IOException is caught here. Other failures, such as an element that is not an object,
     * go up to parseContact's catch, and the contact then gets no phone list at all.
     */
    private List<FederatedContactPhoneNumber> parsePhoneNumbers(JsonReader reader) {
        List<FederatedContactPhoneNumber> phoneNumbers = new LinkedList<FederatedContactPhoneNumber>();
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                FederatedContactPhoneNumber phoneNumber = new FederatedContactPhoneNumber();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if ("phoneNumber".equals(name)) {
                        phoneNumber.setPhoneNumber(reader.nextString());
                    } else if ("type".equals(name)) {
                        phoneNumber.setType(reader.nextString());
                    } else if ("usageType".equals(name)) {
                        phoneNumber.setUsageType(reader.nextString());
                    } else if ("hidden".equals(name)) {
                        phoneNumber.setHidden(reader.nextBoolean());
                    } else {
                        reader.skipValue();
                    }
                }
                // The entry is added even when it held none of the known keys, giving a number
                // object with every field unset.
                phoneNumbers.add(phoneNumber);
                reader.endObject();
            }
            reader.endArray();
        } catch (IOException e) {
            Log.e(mApiNameLogTag, "readPhoneNumbers", e);
        }
        return phoneNumbers;
    }

}
