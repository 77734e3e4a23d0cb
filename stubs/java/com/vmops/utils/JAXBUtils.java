// Stand-in for the portal's JAXB helper (host side).
package com.vmops.utils;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class JAXBUtils {

    public static <T> T unmarshal(InputStream inputStream, Class<T> type) throws JAXBException {
        return type.cast(JAXBContext.newInstance(type).createUnmarshaller().unmarshal(inputStream));
    }
}
