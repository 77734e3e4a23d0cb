package com.pelvaro.cpbm.workflow.persistence.xml;

import com.vmops.model.XMLEntityBase;
import com.vmops.utils.JAXBUtils;

import java.io.InputStream;
import java.lang.reflect.ParameterizedType;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

/**
 * Generic class for DAO implementations where the objects are maintained in xml
 * file.
 * 
 * @param <T>
 *            the persistent class
 * @param <E>
 *            the root xml object class
 */
public abstract class GenericXMLDAOImpl<T extends XMLEntityBase, E> implements
		GenericXMLDAO<T, E> {

	protected E xmlObject;

	// Persistent Class
	private Class<T> persistentClass;

	protected Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Instantiate the object for the given XML stream and persistent class
	 * 
	 * @param inputStream
	 */
	@SuppressWarnings("unchecked")
	public void initializeXmlObject(InputStream inputStream) throws JAXBException {
		// Type arguments are read from the direct generic superclass, so this works only when the
		// runtime class extends GenericXMLDAOImpl with concrete types, as MatchDAOImpl does with
		// <Match, TransactionWorkflowMap>.
		persistentClass = (Class<T>) ((ParameterizedType) getClass()
				.getGenericSuperclass()).getActualTypeArguments()[0];
		// Index 1 is the root type E, used as the JAXB unmarshal target. The stream is left open
		// here and the caller closes it.
		xmlObject = JAXBUtils.unmarshal(inputStream,(Class<E>) ((ParameterizedType) getClass()
				.getGenericSuperclass()).getActualTypeArguments()[1]);
	}

	public Class<T> getPersistentClass() {
		return persistentClass;
	}
}
