/*
 * Holds an id, name and age as bean properties, each read and set through its own getter and
 * setter with no checks.
 */
package com.solvano.util;

/**
 * The entity the test mappings name.
 */
public class Person {
	/**
	 * Fields use wrapper types, so each starts as null and can stay null, such as an unset age
	 * that is never 0.
	 */
	private Long id;
	private String name;
	private Integer age;

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Integer getAge() { return age; }
	public void setAge(Integer age) { this.age = age; }
}
