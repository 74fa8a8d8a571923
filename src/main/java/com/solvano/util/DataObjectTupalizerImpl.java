/*
 * Hibernate entity tuplizer that only hands the metamodel and mapping to AbstractEntityTuplizer;
 * each build hook and type query it overrides returns null, and isInstrumented returns false.
 */
package com.solvano.util;

import org.hibernate.EntityMode;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.property.Getter;
import org.hibernate.property.Setter;
import org.hibernate.proxy.ProxyFactory;
import org.hibernate.tuple.Instantiator;
import org.hibernate.tuple.entity.AbstractEntityTuplizer;
import org.hibernate.tuple.entity.EntityMetamodel;

public class DataObjectTupalizerImpl extends AbstractEntityTuplizer {

	public DataObjectTupalizerImpl(EntityMetamodel metamodel,
			PersistentClass pclass) {
		super(metamodel, pclass);
	}

	/**
	 * Each build hook answers null, so this class supplies no instantiator, property accessors or
	 * proxy factory.
	 */
	@Override
	protected Instantiator buildInstantiator(PersistentClass pclass) {
		return null;
	}

	@Override
	protected Getter buildPropertyGetter(Property property,
			PersistentClass pclass) {
		return null;
	}

	@Override
	protected Setter buildPropertySetter(Property property,
			PersistentClass pclass) {
		return null;
	}

	@Override
	protected ProxyFactory buildProxyFactory(PersistentClass pclass,
			Getter getter, Setter setter) {
		return null;
	}

	@Override
	protected EntityMode getEntityMode() {
		return null;
	}

	@Override
	public Class getConcreteProxyClass() {
		return null;
	}

	@Override
	public boolean isInstrumented() {
		return false;
	}

	@Override
	public Class getMappedClass() {
		return null;
	}

}
