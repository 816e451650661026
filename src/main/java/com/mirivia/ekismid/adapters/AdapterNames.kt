package com.mirivia.ekismid.adapters

// The names the screens use for the adapters of this package.
typealias CalendarAdapter = WorkCalendarAdapter
typealias KFieldsAdapter = ProfileAdapter
typealias AnimalsAdapter = HorseListAdapter
typealias AlbumPhotosAdapter = PhotoAlbumAdapter
typealias IntervenantsAdapter = IntervenantAdapter
