package com.lanverex.tachoapp.ui.map;

import com.lanverex.tachoapp.ServiceLocator;
import com.lanverex.tachoapp.datasource.JsonDataSource;
import com.lanverex.tachoapp.model.Map;
import com.lanverex.tachoapp.ui.ActionCellFactory;

/**
 * Cell factory used for action columns in {@link MapTabController}.
 */
public class MapActionCellFactory extends ActionCellFactory<Map> {

	@Override
	protected JsonDataSource<Map> dataSource() {
		// Every map action cell works against the shared map data source, so actions from this
		// column act on the same store the tab lists.
		return ServiceLocator.mapDataSource();
	}

}
