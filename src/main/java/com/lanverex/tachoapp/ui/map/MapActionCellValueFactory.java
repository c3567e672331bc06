package com.lanverex.tachoapp.ui.map;

import com.lanverex.tachoapp.model.Map;
import com.lanverex.tachoapp.ui.ActionCellValueFactory;

/**
 * Cell value factory used for action columns in {@link MapTabController}.
 */
public class MapActionCellValueFactory extends ActionCellValueFactory<Map> {

}
