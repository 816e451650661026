package com.mirivia.ekismid

typealias ViewIds = R.id
