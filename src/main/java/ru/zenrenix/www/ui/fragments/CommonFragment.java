package ru.zenrenix.www.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * Base fragment that takes its own clicks, can carry a back-key handler, and tracks at most one
 * child fragment in currentFragment.
 */
public abstract class CommonFragment extends Fragment implements View.OnClickListener, UpdateListener
{
	/** Ссылка на текущий фрагмент */
	private CommonFragment currentFragment = null;
	/** Ссылка на обработчика кнопки "Назад"*/
	private BackKeyListener backKeyListener = null;

	/**
	 * Refreshed in onCreate, onAttach and onResume, and set to null in onDetach. replaceFragment
	 * and detachFragment need an attached fragment.
	 */
	protected FragmentManager myFragmentManager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Logger.info("onCreate " + getClass());

		super.onCreate(savedInstanceState);

		if (getActivity() != null)
		{
			myFragmentManager = getActivity().getSupportFragmentManager();
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		Logger.info("onViewCreated " + getClass());

		super.onViewCreated(view, savedInstanceState);

		Logger.info("onViewCreated " + getClass() + " ok");
	}

	/** Сохранение обработчика кнопки "Назад"
	 * @param listener Обработчик кнопки "Назад" */
	public void setBackKeyListener(BackKeyListener listener)
	{
		backKeyListener = listener;
	}

	/** Получить текущий фрагмент
	 * @return Текущий фрагмент */
	protected CommonFragment getCurrentFragment()
	{
		return currentFragment;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (getActivity() != null)
		{
			myFragmentManager = getActivity().getSupportFragmentManager();
		}
	}

	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);

		if (getActivity() != null)
		{
			myFragmentManager = getActivity().getSupportFragmentManager();
		}
		Logger.info("onAttach " + getClass());
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		Logger.info("onDetach " + getClass());
		// After this, replaceFragment and detachFragment would dereference null.
		myFragmentManager = null;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		Logger.info("onPause " + getClass());
	}

	/** Передать нажатие на кнопку "Назад" текущему фрагменту
	 * @return <b>true</b>, если нажатие обработано */
	protected boolean backKeyDownCurrentFragment()
	{
		// False when there is no child, so the caller handles the key itself.
		return currentFragment != null && currentFragment.backKeyDown();
	}

	/** Обработка нажатия на кнопку "Назад"
	 * @return <b>true</b>, если нажатие обработано */
	public boolean backKeyDown()
	{
		// False when no listener is set, so the key falls through to the caller.
		return backKeyListener != null && backKeyListener.backKeyDown();
	}

	/**
	 * Does nothing here. Subclasses that register this fragment as a click listener override it.
	 */
	@Override
	public void onClick(View v)
	{
		
	}
	
	/** Установка видим/невидим контрола
	 * @param id Идентификатор контрола
	 * @param visible <b>true</b> - сделать контрола видимый, <b>false</b> - сделать контрол невидимый
	 */
	protected void setViewVisibility(int id, boolean visible)
	{
		if (getView() != null)
		{
			setViewVisibility(getView().findViewById(id), visible);
		}
	}

	/** Установка видим/невидим контрола
	 * @param view Контрол
	 * @param visible <b>true</b> - сделать контрола видимый, <b>false</b> - сделать контрол невидимый
	 */
	protected void setViewVisibility(View view, boolean visible)
	{
		if (view != null)
		{
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	/** Установка текста в компонентe TextView
	 * @param resId Идентификатор ресурса текста
	 * @param id Идентификатор компонента
	 */
	protected void setTextInTextView(int id, int resId)
	{
		setTextInTextView(id, getString(resId));
	}
	
	/** Установка текста в компонентe TextView
	 * @param id Идентификатор компонента
	 * @param text Текст
	 */
	protected void setTextInTextView(int id, String text)
	{
		if (getView() != null)
		{
			setTextInTextView(getView().findViewById(id), text);
		}
	}

	/** Установка текста в компонентe TextView
	 * @param view Компонент
	 * @param text Текст
	 */
	protected void setTextInTextView(View view, String text)
	{
		// Views that are not TextViews are silently ignored.
		if (view != null && view instanceof TextView)
		{
			((TextView) view).setText(text);
		}
	}

	/** Установка текста в компонентe TextView и виздимость при пустом тексте
	 * @param id Идентификатор компонента
	 * @param text Текст
	 */
	protected void setTextOrGoneInTextView(int id, String text)
	{
		if (getView() != null)
		{
			View view = getView().findViewById(id);
			// The view is hidden when Utils.isEmpty(text) holds, and the text is set either way.
			if (view != null && view instanceof TextView)
			{
				view.setVisibility(Utils.isEmpty(text) ? View.GONE : View.VISIBLE);
				((TextView) view).setText(text);
			}
		}
	}

	/** Установка признака доступности компонента
	 * @param id  Идентификатор компонента
	 * @param enabled признак доступности компонента
	 */
	protected void setViewEnabled(int id, boolean enabled)
	{
		if (getView() != null)
		{
			View view = getView().findViewById(id);
			if (view != null)
			{
				view.setEnabled(enabled);
			}
		}
	}
	
	/** Установка CharSequence текста в компонентe TextView
	 * @param id Идентификатор компонента
	 * @param text CharSequence текст
	 */
	protected void setTextInTextView(int id, CharSequence text)
	{
		if (getView() != null)
		{
			View view = getView().findViewById(id);
			if (view != null && view instanceof TextView)
			{
				((TextView) view).setText(text);
			}
		}
	}
	
	/** Установка listener-а на компонент
	 * @param id Идентификатор контрола
	 */
	protected void setOnClickListenerInViewById(int id)
	{
		View view = getView() != null ? getView().findViewById(id) : null;
		if (view != null)
		{
			// The listener is this fragment, so clicks reach the subclass's onClick.
			view.setOnClickListener(CommonFragment.this);
		}
	}

	/** Заменяет текущий фрагмент, используя его идентификатор
	 * @param id Идентификатор контейнера, куда следует поместить фрагмент
	 * @param fragment Новый фрагмент
	 * @param tag Тэг
	 */
	protected void replaceFragment(int id, CommonFragment fragment, String tag)
	{
		FragmentTransaction fragmentTransaction = myFragmentManager.beginTransaction();
		fragmentTransaction.replace(id, fragment, tag);	
		// This commit is still allowed after the state is saved, but the change can be lost on
		// restore. currentFragment is set at once, although the commit runs later.
		fragmentTransaction.commitAllowingStateLoss();
		currentFragment = fragment;
	}
	
	/** Отсоединить текущий фрагмент */
	protected void detachFragment()
	{
		if (currentFragment != null)
		{
			FragmentTransaction transaction = myFragmentManager.beginTransaction();
			// A plain commit throws IllegalStateException once the host state is saved, unlike the
			// commit in replaceFragment.
			transaction.detach(currentFragment).commit();
			currentFragment = null;
		}
	}

	/** Класс слушателя на нажатие кнопки "Назад" */
	public interface BackKeyListener
	{
		/** Функция обработчика нажатие на кнопку "Назад" */
		boolean backKeyDown();
	}
}
