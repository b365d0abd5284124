/*
 * Stand-in for EMF.Edit UI (org.eclipse.emf.edit.ui, not served by any registry here): label
 * provider over an adapter factory, with the members this plug-in calls.
 */
package org.eclipse.emf.edit.ui.provider;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;

/**
 * Gives the text of an object through its {@link IItemLabelProvider} adapter, else its string
 * form.
 */
public class AdapterFactoryLabelProvider extends LabelProvider
{
	protected AdapterFactory adapterFactory;

	public AdapterFactoryLabelProvider(AdapterFactory adapterFactory)
	{
		this.adapterFactory = adapterFactory;
	}

	/**
	 * Unlike EMF, this stub gives text only, never an image.
	 */
	@Override
	public String getText(Object object)
	{
		Object labelProvider = adapterFactory.adapt(object, IItemLabelProvider.class);
		if (labelProvider instanceof IItemLabelProvider)
		{
			return ((IItemLabelProvider) labelProvider).getText(object);
		}
		return object == null ? "" : object.toString(); //$NON-NLS-1$
	}
}
