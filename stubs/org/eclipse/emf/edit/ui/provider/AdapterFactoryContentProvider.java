/*
 * Stand-in for EMF.Edit UI (org.eclipse.emf.edit.ui, not served by any registry here): content and
 * property source provider over an adapter factory, with the members this plug-in calls.
 */
package org.eclipse.emf.edit.ui.provider;

import java.util.Collection;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.edit.provider.IStructuredItemContentProvider;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.IPropertySourceProvider;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Tree content through the {@link ITreeItemContentProvider} adapters of the factory, and property
 * sources through its {@link IItemPropertySource} adapters.
 */
public class AdapterFactoryContentProvider implements ITreeContentProvider, IPropertySourceProvider
{
	protected AdapterFactory adapterFactory;

	public AdapterFactoryContentProvider(AdapterFactory adapterFactory)
	{
		// Unlike EMF, this stub does not register itself for change notifications on the adapter
		// factory. Viewers using it are therefore not refreshed when the model changes.
		this.adapterFactory = adapterFactory;
	}

	@Override
	public Object[] getElements(Object object)
	{
		Object provider = adapterFactory.adapt(object, IStructuredItemContentProvider.class);
		return provider instanceof IStructuredItemContentProvider
			? ((IStructuredItemContentProvider) provider).getElements(object).toArray() : new Object[0];
	}

	@Override
	public Object[] getChildren(Object object)
	{
		ITreeItemContentProvider provider = treeProvider(object);
		return provider == null ? new Object[0] : provider.getChildren(object).toArray();
	}

	@Override
	public Object getParent(Object object)
	{
		ITreeItemContentProvider provider = treeProvider(object);
		return provider == null ? null : provider.getParent(object);
	}

	@Override
	public boolean hasChildren(Object object)
	{
		ITreeItemContentProvider provider = treeProvider(object);
		return provider != null && provider.hasChildren(object);
	}

	private ITreeItemContentProvider treeProvider(Object object)
	{
		Object provider = adapterFactory.adapt(object, ITreeItemContentProvider.class);
		return provider instanceof ITreeItemContentProvider ? (ITreeItemContentProvider) provider : null;
	}

	/**
	 * A property source for the object, or for a property value wrapper (itself an
	 * IItemPropertySource); null when the object has no properties.
	 */
	@Override
	public IPropertySource getPropertySource(Object object)
	{
		if (object instanceof IPropertySource)
		{
			return (IPropertySource) object;
		}
		Object source = object instanceof IItemPropertySource ? object : adapterFactory.adapt(object, IItemPropertySource.class);
		return source instanceof IItemPropertySource ? new PropertySource(object, (IItemPropertySource) source) : null;
	}

	/**
	 * Property source over the item property descriptors of one object; ids are the feature names.
	 */
	private class PropertySource implements IPropertySource
	{
		private final Object object;

		private final IItemPropertySource itemPropertySource;

		PropertySource(Object object, IItemPropertySource itemPropertySource)
		{
			this.object = object;
			this.itemPropertySource = itemPropertySource;
		}

		@Override
		public Object getEditableValue()
		{
			return itemPropertySource.getEditableValue(object);
		}

		@Override
		public IPropertyDescriptor[] getPropertyDescriptors()
		{
			return itemPropertySource.getPropertyDescriptors(object).stream().map(this::descriptor)
				.toArray(IPropertyDescriptor[]::new);
		}

		/**
		 * Edits a choice of values in a read-only combo and a single text attribute in a text
		 * field; other properties get no editor.
		 */
		private IPropertyDescriptor descriptor(final IItemPropertyDescriptor item)
		{
			return new PropertyDescriptor(item.getId(object), item.getDisplayName(object))
			{
				@Override
				public CellEditor createPropertyEditor(Composite parent)
				{
					if (!item.canSetProperty(object))
					{
						return null;
					}
					Collection<?> choices = item.getChoiceOfValues(object);
					if (choices != null)
					{
						ComboBoxViewerCellEditor editor = new ComboBoxViewerCellEditor(parent, SWT.READ_ONLY);
						editor.setContentProvider(ArrayContentProvider.getInstance());
						editor.setLabelProvider(new AdapterFactoryLabelProvider(adapterFactory));
						editor.setInput(choices);
						return editor;
					}
					// Only single-valued String attributes get a text editor here, and other
					// properties get none. EMF's own property descriptor also edits other data
					// types, such as numbers, and many-valued features.
					Object feature = item.getFeature(object);
					if (feature instanceof EAttribute && !((EAttribute) feature).isMany()
						&& ((EAttribute) feature).getEAttributeType().getInstanceClass() == String.class)
					{
						return new TextCellEditor(parent);
					}
					return null;
				}
			};
		}

		@Override
		public Object getPropertyValue(Object id)
		{
			IItemPropertyDescriptor item = itemPropertySource.getPropertyDescriptor(object, id);
			return item == null ? null : item.getPropertyValue(object);
		}

		@Override
		public boolean isPropertySet(Object id)
		{
			IItemPropertyDescriptor item = itemPropertySource.getPropertyDescriptor(object, id);
			return item != null && item.isPropertySet(object);
		}

		@Override
		public void resetPropertyValue(Object id)
		{
			IItemPropertyDescriptor item = itemPropertySource.getPropertyDescriptor(object, id);
			if (item != null)
			{
				item.resetPropertyValue(object);
			}
		}

		@Override
		public void setPropertyValue(Object id, Object value)
		{
			IItemPropertyDescriptor item = itemPropertySource.getPropertyDescriptor(object, id);
			if (item != null)
			{
				item.setPropertyValue(object, value);
			}
		}
	}
}
