/*
 * Ant task identical to HibernateToolTask, adding no members of its own.
 */
package com.solvano.util;

import org.hibernate.tool.ant.HibernateToolTask;

public class SCHibernateToolTask extends HibernateToolTask
{
}
