/*
 * Collects one installation record and sends it to the connected product as a single comma-joined
 * line. Agency category and model come from two spinners, agency name and area from text fields,
 * and the coordinates from either live fused location updates or a geocoder search of a typed
 * address. Both location paths write the same mDataLatitude and mDataLongitude strings, so
 * whichever writes last is what gets sent. Location updates are started from onResume, or from the
 * permission result once the permission is granted, and they are removed in onPause. The send
 * button validates everything first and stops at the first missing item.
 */
package com.fenvetix.remotecontrol.view

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.fenvetix.remotecontrol.AppController
import com.fenvetix.remotecontrol.MyApplication
import com.fenvetix.remotecontrol.R
import java.io.IOException
import java.util.Locale

class DamdaDataAddActivity : AppCompatActivity() {

    /**
     * Created in startLocationUpdates and null until then, which is why onPause uses a safe call.
     */
    private var mFusedLocationProviderClient: FusedLocationProviderClient? = null // 현재 위치를 가져오기 위한 변수
    /**
     * Assigned only in onLocationChanged, so reading it before the first fix throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mLastLocation: Location // 위치 값을 가지고 있는 객체
    /**
     * Built in onCreate, which runs before onResume can call startLocationUpdates, so it is always
     * initialised by the time updates are requested.
     */
    internal lateinit var mLocationRequest: LocationRequest // 위치 정보 요청의 매개변수를 저장하는

    /**
     * An empty string means nothing is chosen; spinner position 0 sets it back to empty, and the
     * send handler rejects empty values.
     */
    var mDataAgencyType = "" // 설치기관 분류
    var mDataModelType = ""

    /**
     * Both start empty, so sending before any location fix or address search is refused. Each
     * holds a truncated decimal string, not a number.
     */
    var mDataLatitude = ""
    var mDataLongitude = ""

    private val REQUEST_PERMISSION_LOCATION = 10
    /**
     * Set to true when the permission is denied; onResume then skips the check. Because the field
     * is never saved, it is false again if the activity is recreated.
     */
    private var mLocationDenied = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_damda)
        AppController.Instance.setDamdaActivity(this)

        mLocationRequest = LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        // The entries come from R.array.agency_type_array, and the when table below relies on that
        // array's order.
        findViewById<AppCompatSpinner>(R.id.spinner_agency_type).adapter = ArrayAdapter.createFromResource(
            this,
            R.array.agency_type_array,
            android.R.layout.simple_spinner_item
        )
        findViewById<AppCompatSpinner>(R.id.spinner_agency_type).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Maps the spinner index to a fixed label, so the array resource and this table
                // must stay in the same order. For example, position 2 stores 공기업. An index not
                // listed here leaves the previous value in place.
                when (position) {
                    0 -> mDataAgencyType = ""
                    1 -> mDataAgencyType = "중앙행정기관"
                    2 -> mDataAgencyType = "공기업"
                    3 -> mDataAgencyType = "준정부기업"
                    4 -> mDataAgencyType = "기타공공기관"
                    5 -> mDataAgencyType = "유관기관"
                    6 -> mDataAgencyType = "광역자치단체"
                    7 -> mDataAgencyType = "지방자치단체"
                    8 -> mDataAgencyType = "지방공기업"
                    9 -> mDataAgencyType = "지방출연・출자기관"
                    10 -> mDataAgencyType = "교육기관(공공)"
                    11 -> mDataAgencyType = "교육기관(민간)"
                    12 -> mDataAgencyType = "의료기관(공공)"
                    13 -> mDataAgencyType = "의료기관(민간)"
                    14 -> mDataAgencyType = "사회복지법인"
                    15 -> mDataAgencyType = "종교단체"
                    16 -> mDataAgencyType = "금융기관"
                    17 -> mDataAgencyType = "일반법인"
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                TODO("Not yet implemented")
            }
        }

        findViewById<AppCompatSpinner>(R.id.spinner_model_type).adapter = ArrayAdapter.createFromResource(
            this,
            R.array.model_type_array,
            android.R.layout.simple_spinner_item
        )
        findViewById<AppCompatSpinner>(R.id.spinner_model_type).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Same index-to-label scheme as the agency spinner, over positions 0 to 12.
                // Position 0 clears the model, and unlisted positions keep the old value.
                when (position) {
                    0 -> mDataModelType = ""
                    1 -> mDataModelType = "10000P"
                    2 -> mDataModelType = "10000B"
                    3 -> mDataModelType = "10000PB"
                    4 -> mDataModelType = "20000B"
                    5 -> mDataModelType = "20010B"
                    6 -> mDataModelType = "30000P"
                    7 -> mDataModelType = "30010P"
                    8 -> mDataModelType = "50000P"
                    9 -> mDataModelType = "50000B"
                    10 -> mDataModelType = "50000PB"
                    11 -> mDataModelType = "90000P"
                    12 -> mDataModelType = "91000P"
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                TODO("Not yet implemented")
            }
        }

        findViewById<AppCompatButton>(R.id.bt_back).setOnClickListener {
            MyApplication.INSTANCE.finishActivity(this)
        }

        // 데이터 전송 버튼 클릭시
        findViewById<AppCompatButton>(R.id.bt_data_send).setOnClickListener {
            // 제품과 연결이 되어있어야 전송이 가능하다.
            if (!AppController.Instance.isConnect) {
                // The checks run in a fixed order and return at the first failure, so only one
                // toast appears. The order is connection, category, model, agency text, area text,
                // latitude, longitude.
                Toast.makeText(this, "제품과 연결해주세요", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else if (mDataAgencyType.isEmpty()) {
                Toast.makeText(this, "설치기관 분류를 선택해주세요", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else if (mDataModelType.isEmpty()) {
                Toast.makeText(this, "모델명을 선택해주세요", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 설치기관 입력 검사
            val et_agency = findViewById<AppCompatEditText>(R.id.et_agency)
            // The null check comes before the !! assertion, so an EditText with no text object is
            // reported rather than crashing.
            if (et_agency.text == null || et_agency.text!!.isEmpty()) {
                Toast.makeText(this, "설치기관을 입력해주세요", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 설치장소 입력 검사
            val et_area: AppCompatEditText = findViewById<AppCompatEditText>(R.id.et_area)
            if (et_area.text == null || et_area.text!!.isEmpty()) {
                Toast.makeText(this, "설치장소을 입력해주세요", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 위도 입력 검사
            if (mDataLatitude.isEmpty()) {
                Toast.makeText(this, "위도 정보가 없습니다.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 경도 입력 검사
            if (mDataLongitude.isEmpty()) {
                Toast.makeText(this, "경도 정보가 없습니다.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The field order is category, agency, area, model, latitude, longitude, and the text
            // is inserted as typed. For example, 공기업, agency A, area B, model 10000P, 37.257829
            // and 127.243217 give "공기업,A,B,10000P,37.257829,127.243217".
            val record = mDataAgencyType + "," +
                    findViewById<AppCompatEditText>(R.id.et_agency).text + "," +
                    findViewById<AppCompatEditText>(R.id.et_area).text + "," +
                    mDataModelType + "," +
                    mDataLatitude + "," +
                    mDataLongitude

            // The success toast follows the call directly; no result from sendMsg2 is checked.
            AppController.Instance.wifiClient.sendMsg2(record, 3)
            Toast.makeText(this, "담다 데이터 전송", Toast.LENGTH_SHORT).show()

        }

        // 주소를 location 정보로 변환하는 검색 버튼
        findViewById<AppCompatButton>(R.id.bt_location_research).setOnClickListener {
            // An empty address field does nothing, and the existing coordinates stay.
            if (findViewById<AppCompatEditText>(R.id.et_address_input).text.toString().isNotEmpty()) {
                // When no match is found, getLatLng returns its fallback coordinate, so the fields
                // get those values instead of staying empty.
                val location = getLatLng(findViewById<AppCompatEditText>(R.id.et_address_input).text.toString())
                mDataLatitude = location.latitude.toString()
                mDataLongitude = location.longitude.toString()
                // Keeps at most 9 characters of latitude and 10 of longitude, so 37.2578291234
                // becomes 37.257829 and 127.2432171234 becomes 127.243217. Both keep six decimals
                // for these digit counts; shorter values stay whole.
                mDataLatitude = mDataLatitude.take(9)
                mDataLongitude = mDataLongitude.take(10)
                Log.d("Damda", "latitude : $mDataLatitude")
                Log.d("Damda", "longitude : $mDataLongitude")
                findViewById<AppCompatTextView>(R.id.tv_latitude_info).text = mDataLatitude
                findViewById<AppCompatTextView>(R.id.tv_longitude_info).text = mDataLongitude
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Checking the permission may open the request dialog; if it is granted, updates start
        // from onRequestPermissionsResult instead of here. Once denied, it is not asked again.
        if (!mLocationDenied && checkPermissionForLocation(this)) {
            startLocationUpdates()
        }
    }

    override fun onPause() {
        super.onPause()
        // Updates run only while the screen shows; onResume starts them again.
        mFusedLocationProviderClient?.removeLocationUpdates(mLocationCallback)
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // A fresh client is obtained each time updates start, which replaces any earlier instance.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        // Updates proceed if either fine or coarse permission is held, even though
        // checkPermissionForLocation only asks for the fine one.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Results arrive on the calling thread's looper. Both callers run on the main thread, so
        // onLocationChanged can update views directly.
        mFusedLocationProviderClient!!.requestLocationUpdates(
            mLocationRequest, mLocationCallback,
            Looper.myLooper()
        )
    }

    // 시스템으로 부터 위치 정보를 콜백으로 받음
    private val mLocationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // 시스템에서 받아온 location 정보를 onLocationChanged()에 전달
            onLocationChanged(locationResult.lastLocation)
        }
    }

    // 시스템으로 부터 받은 위치정보를 화면에 갱신해주는 메소드
    fun onLocationChanged(location: Location) {
        // While updates run, each fix overwrites both coordinate strings, including any values set
        // by an address search.
        mLastLocation = location
        mDataLatitude = mLastLocation.latitude.toString()
        mDataLongitude = mLastLocation.longitude.toString()
        // The length cut counts the minus sign, so -33.8688197 becomes -33.86881 and keeps only
        // five decimals.
        mDataLatitude = mDataLatitude.take(9)
        mDataLongitude = mDataLongitude.take(10)
        Log.d("Damda", "latitude : $mDataLatitude")
        Log.d("Damda", "longitude : $mDataLongitude")

        findViewById<AppCompatTextView>(R.id.tv_latitude_info).text = mDataLatitude
        findViewById<AppCompatTextView>(R.id.tv_longitude_info).text = mDataLongitude
    }


    // 위치 권한이 있는지 검사
    private fun checkPermissionForLocation(context: Context): Boolean {
        // Returns true only when ACCESS_FINE_LOCATION is granted. Otherwise it opens the request
        // and returns false, and the answer arrives later in onRequestPermissionsResult.
        return if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {
            true
        } else {
            // 권한이 없으므로 권한 요청 알림 보내기
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_PERMISSION_LOCATION
            )
            false
        }
    }

    // ActivityCompat.requestPermissions를 사용한 퍼미션 요청의 결과를 받음
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only this activity's request code is handled; other codes pass through to super alone.
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            // 요청이 중단되면 결과 배열이 비어 있을 수 있음
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {  // 권한을 허용했을 경우
                // Only grantResults[0] is checked, which is enough because a single permission was
                // requested.
                startLocationUpdates()
            } else {
                Log.d("ttt", "onRequestPermissionsResult() _ 권한 허용 거부")
                mLocationDenied = true
                Toast.makeText(this, "권한이 없어 해당 기능을 실행할 수 없습니다.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun getLatLng(addr: String): LatLng {
        // The Korean locale is passed to the geocoder, which governs the format of the returned
        // address lines.
        val geocoder = Geocoder(this, Locale.KOREA)
        // Asks for up to 3 matches but only the first is used.
        // A failed lookup (no network or geocoder service) counts as no match.
        val address: List<Address>? = try {
            geocoder.getFromLocationName(addr, 3)
        } catch (e: IOException) {
            emptyList()
        }
        // This fallback is returned for a null result, an empty result or an IOException.
        var currentLatLng = LatLng(37.257829, 127.243217) // 주소를 찾지 못했을 때의 기본 좌표
        // A null list returns the fallback with no toast. An empty list, including the IOException
        // case, shows the toast first.
        if (address != null) {
            if (address.size != 0) {
                val location = address[0]
                // The address line is set only on a match, so after a failed search the previous
                // address text stays on screen.
                findViewById<AppCompatTextView>(R.id.tv_address).text = location.getAddressLine(0)
                currentLatLng = LatLng(location.latitude, location.longitude)
                return currentLatLng
            }
            Toast.makeText(
                this,
                "해당 주소로 찾는 위도 경도가 없습니다. 올바른 주소를 입력해주세요.",
                Toast.LENGTH_SHORT
            ).show()
        }
        return currentLatLng
    }

}
