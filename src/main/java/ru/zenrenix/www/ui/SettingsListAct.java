/*
 * Hosts an editable set of options: onCreate reads an "index" extra, loads the matching
 * ICollectionSetting from the subclass and binds the name field to it. update then builds one row
 * per enabled BaseParam from getAllowedArray, and the subclass's addViewByAllowed picks the row
 * widgets through the protected add helpers. Checkbox, spinner, image and returned-list events
 * flow into checkClick, spinnerClick, buttonClick and openListValuesReturn, and these change the
 * shared collection in place. The Save button calls the subclass's save and then closes the
 * screen.
 */
package ru.zenrenix.www.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.TwoTypesText;
import ru.zenrenix.www.interfaces.ICollectionSetting;
import ru.zenrenix.www.misc.BaseParam;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.view.SimpleButton;

/**
 * Класс для настройки элементов
 */
public abstract class SettingsListAct extends CommonAct {


    /**
     * Container for the option rows; update empties it and refills it on every refresh.
     */
    private LinearLayout mainView;
    protected EditText editName;
    protected ru.zenrenix.www.misc.BaseParam[]
            alloweds = null; // массив доступных опций
    /**
     * Taken from the "index" extra, with -1 when absent, and passed to getCollection to select
     * which set is edited.
     */
    protected int index = -1;
    /**
     * The set being edited; the name watcher and every click handler change it directly, and
     * nothing is written out until save runs.
     */
    protected ICollectionSetting collection = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.settings_list);

        mainView = (LinearLayout) findViewById(R.id.linearLayout);

        // Loaded before the intent check so that update can test it; a null or empty array closes
        // the screen a few lines below.
        alloweds = getAllowedArray();

        if (getIntent() == null || getIntent().getExtras() == null) {
            finish();
            return;
        }

        index = getIntent().getExtras().getInt("index", -1);
        collection = getCollection(index);
        // Any of these three cases leaves nothing to show, so the activity closes before any view
        // is bound.
        if (alloweds == null || alloweds.length == 0 || collection == null) {
            finish();
            return;
        }

        editName = (EditText) findViewById(R.id.edit_name);
        editName.setText(collection.getName());
        editName.setHint(getEditHint());

        Drawable icon = getResources().getDrawable(getIconId());
        // Grays the name field's icon; finish clears a color filter on this icon again.
        icon.setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.OVERLAY);
        editName.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        editName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke copies the full text into the collection, so the name is always
                // current when save runs.
                collection.setName(editName.getText().toString());
            }
        });
        SimpleButton simpleButton = (SimpleButton) findViewById(R.id.simpleButtonAdd);
        simpleButton.setText(getAddButtonText().toUpperCase());
        simpleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // save must run before finish, because finish only strips the icon tint and closes
                // the screen.
                save();
                finish();
            }
        });
    }

    protected String getAddButtonText() {
        return getString(R.string.save);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code stands for the option type that openList was called with. The checked
        // items are read from the static list of ListWithCheckBoxAct, and each one's codeReturn
        // (an item id as text) is collected. Any failure is logged and the rows are not rebuilt.
        try {
            ArrayList<String> listValues = new ArrayList<String>();
            for (TMDriverClasses.ListItem item : ListWithCheckBoxAct.listActivity)
                if (item.checked) listValues.add(item.codeReturn);
            openListValuesReturn(requestCode, listValues);
            update();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the rows each time the screen returns, so they match the collection after any
        // sub-screen has changed it.
        update();
    }

    @Override
    public void finish() {
        // убираем цвет иконки в поле Название
        Drawable icon = getResources().getDrawable(getIconId());
        icon.clearColorFilter();
        super.finish();
    }

    /**
     * Discards every row and rebuilds from the allowed array. Each entry that is non-null and has
     * use set gets the saved entry of the same type from the collection, and the subclass decides
     * which widgets to add.
     */
    public void update() {
        if (alloweds == null) {
            finish();
            return;
        }

        clearView();

        for (BaseParam allowed : alloweds) {
            if (allowed != null && allowed.use) {
                BaseParam saved = collection.getByType(allowed.type);
                addViewByAllowed(allowed, saved);
            }
        }
    }

    protected void clearView() {
        if (mainView != null) mainView.removeAllViews();
    }

    /**
     * Добавление на форму чекбокса
     */
    protected void addCheckBox(String caption, BaseParam allowed, BaseParam saved) {
        LinearLayout layout = getLinearLayout();

        layout.addView(getCheckBox(caption, allowed.type, saved.use));
        mainView.addView(layout);
    }

    /**
     * Добавление на форму спинера и чекбокса
     */
    protected void addCheckBoxAndSpinner(String caption, BaseParam allowed, BaseParam saved) {
        // Copies the allowed values so the shared list is not changed. With an empty saved value
        // the first entry is selected. A saved value that is not in the list is appended and
        // selected: for allowed values [A, B] and a saved value C, the list becomes [A, B, C] and
        // the index is 2.
        ArrayList<String> listValues = new ArrayList<String>(allowed.values);
        int index = 0;
        if (saved.getValue().length() > 0) {
            index = listValues.indexOf(saved.getValue());
            if (index == -1) {
                listValues.add(saved.getValue());
                index = listValues.size() - 1;
            }
        }

        LinearLayout layout = getLinearLayout();

        layout.addView(getCheckBox(caption, allowed.type, saved.use));
        layout.addView(getSpinner(allowed.type, listValues, index));
        mainView.addView(layout);
    }

    protected void addCheckBoxAndSpinner(String caption, BaseParam allowed, BaseParam saved,
                                         ArrayList<TMDriverClasses.ListItem> listValues) {
        // Looks for the list item whose id equals the saved int value and stops at the first
        // match; the index stays -1 when no id matches.
        int index = -1;
        for (int i = 0; i < listValues.size(); i++)
            if (listValues.get(i).id == saved.getIntValue()) {
                index = i;
                break;
            }

        LinearLayout layout = getLinearLayout();

        layout.addView(getCheckBox(caption, allowed.type, saved.use));
        layout.addView(getSpinnerWithListItem(caption, allowed.type, listValues, index));
        mainView.addView(layout);
    }

    /**
     * Добавление на форму чекбокса и кнопки
     */
    protected void addCheckBoxAndButton(String caption, BaseParam allowed, BaseParam saved) {
        // Unlike getLinearLayout, this row is given the weighted zero-width params, so it shares
        // width with its siblings inside mainView.
        LinearLayout layout = new LinearLayout(this);
        layout.setPadding(1, 1, 1, 1);
        layout.setLayoutParams(generateLayoutParams());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setClickable(false);

        layout.addView(getCheckBox(caption, allowed.type, saved.use));
        layout.addView(getImage(allowed.type));
        mainView.addView(layout);
    }

    /**
     * Добавление на форму текст лейбла и кнопки
     */
    protected void addTextViewAndImageButton(String caption, BaseParam allowed) {
        LinearLayout layout = new LinearLayout(this);
        layout.setPadding(1, 1, 1, 1);
        layout.setLayoutParams(generateLayoutParams());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setClickable(false);

        layout.addView(getTextView(caption));
        layout.addView(getImage(allowed.type));
        mainView.addView(layout);
    }

    /**
     * Добавление на форму текст лейбла и спинера
     */
    protected void addTextViewAndSpinner(String caption, BaseParam allowed, BaseParam saved) {
        // Finds the selected index the same way as the checkbox-and-spinner variant, appending an
        // unknown saved value so it can still be shown.
        ArrayList<String> listValues = new ArrayList<String>(allowed.values);
        int index = 0;
        if (saved.getValue().length() > 0) {
            index = listValues.indexOf(saved.getValue());
            if (index == -1) {
                listValues.add(saved.getValue());
                index = listValues.size() - 1;
            }
        }

        LinearLayout layout = getLinearLayout();
        // The row is already horizontal from getLinearLayout; the orientation is set here again.
        layout.setOrientation(LinearLayout.HORIZONTAL);

        layout.addView(getTextView(caption));
        layout.addView(getSpinner(allowed.type, listValues, index));
        mainView.addView(layout);
    }

    protected void openList(int requestCode, ArrayList<TMDriverClasses.ListItem> list, String caption) {
        openList(requestCode, list, false, caption);
    }

    /**
     * Открытие списка с чекбоксами, отмеченные пункты вернутся в onActivityResult
     */
    protected void openList(int requestCode, ArrayList<TMDriverClasses.ListItem> list, boolean multi, String caption) {
        // Turns each source item into a checkbox row: the source's enabled flag becomes the
        // initial checked state, and its id, as text, becomes codeReturn, which onActivityResult
        // gathers. requestCode should be the option type, because onActivityResult hands it to
        // openListValuesReturn as the type.
        ArrayList<TMDriverClasses.ListItem> items = new ArrayList<TMDriverClasses.ListItem>();
        for (int i = 0; i < list.size(); i++) {
            TMDriverClasses.ListItem item = new TMDriverClasses.ListItem();
            item.name = list.get(i).name;
            item.enabled = true;
            item.longClicked = false;
            item.checked = list.get(i).enabled;
            item.codeReturn = "" + list.get(i).id;
            items.add(item);
        }
        // With an empty list nothing opens, so no result comes back and the stored values stay as
        // they were.
        if (items.size() > 0)
            ListWithCheckBoxAct.show(caption, R.drawable.ic_more, multi, this, items, requestCode);
    }

    /**
     * Общее для всех layout
     */
    private LinearLayout getLinearLayout() {
        LinearLayout layout = new LinearLayout(this);
        layout.setPadding(1, 1, 1, 1);
        // TableLayout.LayoutParams is a subclass of LinearLayout.LayoutParams. The row fills the
        // width, is as tall as its content, and its children are centered vertically.
        LinearLayout.LayoutParams params = new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setClickable(false);

        return layout;
    }

    /**
     * Получение параметров layout
     */
    private TableLayout.LayoutParams generateLayoutParams() {
        // Zero width with weight 1 makes the widgets in one horizontal row split its width
        // equally. A new instance is built for each view, because a view keeps the params it is
        // given.
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.weight = 1.0f;

        return params;
    }

    /**
     * Получение Spinner
     */
    private Spinner getSpinner(int type, ArrayList<String> listValues, int index) {
        final Spinner spinner = new Spinner(this);
        spinner.setLayoutParams(generateLayoutParams());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listValues);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setBackgroundResource(Preferences.isDayTheme() ?
                R.drawable.sel_btn_simple_day : R.drawable.sel_btn_simple_night);
        // The tag carries the option type to the listener, which reads it back as an int when it
        // calls spinnerClick.
        spinner.setTag(type);
        spinner.setSelection(index);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private boolean laidOut = false;

            // Spinner also reports the initial selection once laid out; that first call is no
            // choice of the user's and reaches no spinnerClick. Child 0 is the view of the shown
            // selection; its text is recolored for the current theme.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(Preferences.isDayTheme() ? Color.BLACK : Color.rgb(245, 245, 245));//Change text color.
                if (laidOut)
                    spinnerClick((int) spinner.getTag(), spinner.getSelectedItem().toString());
                laidOut = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return spinner;
    }

    /**
     * Получение Spinner
     */
    private Spinner getSpinnerWithListItem(String caption, int type, final ArrayList<TMDriverClasses.ListItem> listItems, int index) {
        final Spinner spinner = new Spinner(this);
        spinner.setLayoutParams(generateLayoutParams());
        ArrayList<String> arrayList = new ArrayList<>(listItems.size());
        for (TMDriverClasses.ListItem item : listItems)
            arrayList.add(item.name);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrayList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setBackgroundResource(Preferences.isDayTheme() ?
                R.drawable.sel_btn_simple_day : R.drawable.sel_btn_simple_night);
        spinner.setTag(type);
        spinner.setPrompt(caption);
        spinner.setSelection(index);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private boolean laidOut = false;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(Preferences.isDayTheme() ? Color.BLACK : Color.rgb(245, 245, 245));//Change text color.
                // Reports the selected item's id as text, not its name; the first call is the
                // selection shown at layout (the first item when the saved id is not listed).
                if (laidOut)
                    spinnerClick((int) spinner.getTag(), "" + listItems.get(position).id);
                laidOut = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return spinner;
    }

    /**
     * Получение Image
     */
    private View getImage(int type) {
        // Copied into a final local so the anonymous click listener can capture it.
        final int FINAL_TYPE = type;
        ImageView imageView = new ImageView(this);

        imageView.setLayoutParams(generateLayoutParams());
        imageView.setImageResource(R.drawable.ic_settings);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                buttonClick(FINAL_TYPE);
            }
        });

        return imageView;
    }

    /**
     * Получение TextView.
     * Задать только текст начала, всё остальное по умолчанию.
     */
    private TextView getTextView(String caption) {
        TextView textView = new TextView(this);
        textView.setLayoutParams(generateLayoutParams());
        // Fixed at three lines, like the checkboxes, so text rows and checkbox rows have the same
        // height.
        textView.setLines(3);

        TwoTypesText tt = new TwoTypesText(textView.getContext());
        tt.setSecondType(false);
        tt.addSecond(caption);
        textView.setText(tt.getSpannable());

        return textView;
    }

    /**
     * Получение CheckBox
     */
    private CheckBox getCheckBox(String caption, int type, boolean checked) {
        CheckBox checkBox = new CheckBox(this);
        checkBox.setGravity(Gravity.CENTER_VERTICAL);
        checkBox.setLines(3);
        checkBox.setText(caption);
        // The checked state is set before the listener is attached, so the initial value does not
        // call checkClick. The tag, set after, is only read at click time.
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkClick((int) buttonView.getTag(), isChecked);
            }
        });
        checkBox.setTag(type);

        return checkBox;
    }

    /**
     * Нажатие на CheckBox(применить)
     * Если значение изменилось, набор помечается как пользовательский.
     */
    protected void checkClick(int type, boolean isChecked) {
        // Types of 0 or below are ignored. The set is marked as a user set only when the new state
        // differs from the stored one, and the stored use flag is then overwritten.
        if (type > 0) {
            if (collection.getByType(type).use != isChecked) collection.setUserType();
            collection.getByType(type).use = isChecked;
        }
    }

    /**
     * Смена значения Spinner(изменить значение)
     * Если значение изменилось, набор помечается как пользовательский.
     */
    protected void spinnerClick(int type, String value) {
        // An empty value is ignored. Otherwise the values are replaced by the single chosen value
        // and the option is switched on. For stored values [5, 7] and a choice of 7, no user mark
        // is made and the values become [7]; a choice of 9 would mark the set as a user set.
        if (value.equals("")) return;
        if (type > 0) {
            if (!collection.getByType(type).values.contains(value)) collection.setUserType();
            collection.getByType(type).values.clear();
            collection.getByType(type).values.add(value);
            collection.getByType(type).use = true;
        }
    }

    /**
     * Сохранить в поле значений опции значения, выбранные в списке
     */
    protected void openListValuesReturn(int type, ArrayList<String> values) {
        // The option is switched on only if at least one item was checked, and the collected list
        // itself becomes the stored values.
        if (!collection.getByType(type).values.equals(values)) collection.setUserType();
        collection.getByType(type).use = values.size() > 0;
        collection.getByType(type).values = values;
    }

    protected static void show(Context context, int index, Class<?> activity) {
        // Puts the set index under the "index" key that onCreate reads; the activity class must be
        // a concrete subclass.
        Intent intent = new Intent(context, activity);
        intent.putExtra("index", index);
        context.startActivity(intent);
    }

    /**
     * Добавление на форму виджета для указанного свойства
     */
    protected abstract void addViewByAllowed(BaseParam allowed, BaseParam saved);

    /**
     * Нажатие на кнопку(изменить настройки)
     */
    protected abstract void buttonClick(int type);

    /**
     * Получаем массив свойств, для которых будут строиться виджеты.
     */
    protected abstract BaseParam[] getAllowedArray();

    /**
     * Получаем интерфейс для заполнения
     */
    protected abstract ICollectionSetting getCollection(int index);

    /**
     * Получаем id ресурса текста, которое будет отображено на поле Ввода(hint)
     */
    protected abstract int getEditHint();

    /**
     * Получаем id ресурса-иконки, который будет стоять у поля Ввода
     */
    protected abstract int getIconId();

    /**
     * Called only from the add button's click handler, right before finish().
     */
    protected abstract void save();
}
