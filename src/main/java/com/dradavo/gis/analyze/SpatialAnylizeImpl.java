/*
 * Runs spatial analysis by converting WKT input into native-backed mz geometries, stamping each
 * with the caller's SRID, calling mzSpatialAnylize and converting the results back to WKT. Every
 * public operation first calls initLibraryPath, which extends the JVM's native search path with a
 * dll folder under the classpath root and loads the native libraries the mz classes rely on.
 * unloadDynamicLibs runs when the bean is destroyed and finalizes the libraries recorded by this
 * class's loader. No state is kept between calls apart from the process-wide library search path
 * and loaded libraries.
 */
package com.dradavo.gis.analyze;

import com.dradavo.core.exception.ServiceException;
import com.lorvetec.api.geometry.mzBufferParameters;
import com.lorvetec.api.geometry.mzConverter;
import com.lorvetec.api.geometry.mzGeometry;
import com.lorvetec.api.geometry.mzGeometrySet;
import com.lorvetec.api.geometry.mzMultiLineString;
import com.lorvetec.api.geometry.mzSpatialAnylize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.annotation.PreDestroy;

import org.springframework.stereotype.Service;

@Service
public class SpatialAnylizeImpl implements SpatialAnylize {

	/**
	 * Native libraries are loaded on entry, as in the other methods; they are unloaded when the
	 * service is destroyed, since other requests may be using them.
	 */
	@Override
	public String buffer(String geoWkt, int srid, double dWidth) throws ServiceException {
		// This must come before any mz call; if loading fails, the failure is only printed, so
		// parsing below is still attempted.
		initLibraryPath();
		mzGeometry geo0=null;
		
		geo0 = mzConverter.WKT2mzGeom(geoWkt);
		geo0.setSrid(srid);
		// Default buffer parameters are used, so dWidth is the only caller input that shapes the
		// buffer.
		mzBufferParameters bufferParam = new mzBufferParameters();
		mzGeometry resultGeo = mzSpatialAnylize.Buffer(geo0, bufferParam, dWidth);

		String result = mzConverter.mzGeom2WKT(resultGeo);
		return result;
	}
	
	@Override
	public GeoResult modifyBoundary(String lineWkt, List<String> geoWkts, List<Integer> polygonIds, int srid) {
		initLibraryPath();
		mzGeometry lineGeo = mzConverter.WKT2mzGeom(lineWkt);
		lineGeo.setSrid(srid);
		// The cast requires lineWkt to parse as a multi-line string; any other geometry type
		// throws ClassCastException here.
		mzMultiLineString pConcatenateLine = (mzMultiLineString)lineGeo;
		
		// Geometries are added in geoWkts order and ids below follow polygonIds order, so the two
		// inputs are paired by position.
		mzGeometrySet pGeoSet = new mzGeometrySet(false);
		for (String strWkt : geoWkts) {
			mzGeometry item = mzConverter.WKT2mzGeom(strWkt);
			item.setSrid(srid);
			pGeoSet.AddGeometry(item);
		}
		
		// Unboxing each element means a null id throws NullPointerException.
		int[] ids = new int[polygonIds.size()];
		for (int id_idx = 0; id_idx<polygonIds.size(); id_idx++) {
			ids[id_idx] = polygonIds.get(id_idx);
		}
		
		GeoResult geoResult = new GeoResult();
		
		// The set is passed in and then read again after this call, so the WKT list returned
		// reflects the set's contents after concatenation, not the input strings.
		int[] resultIds = mzSpatialAnylize.ConcatenatePolygon(pConcatenateLine.GetPath(), pGeoSet, ids);
		List<Integer> idList = new ArrayList<Integer>();
		for (int idx=2; idx<resultIds.length; idx++) {
			idList.add(resultIds[idx]);
		}
		// ids after the first two entries, up to the -2 marker
		int pos = idList.indexOf(-2);
		geoResult.getIdList().addAll(idList.subList(0, pos));
		
		for (int idx = 0; idx < pGeoSet.GetGeometryCount(); idx++) {
			mzGeometry geometry = pGeoSet.GetGeometry(idx);
			geoResult.getGeoList().add(mzConverter.mzGeom2WKT(geometry));
		}
		return geoResult;
	}

	@Override
	public List<String> cut(String geoWkt, String lineWkt, int srid, double tolerance) throws ServiceException {
		initLibraryPath();
		List<String> resultArray = new ArrayList<String>();
		
		mzGeometry geo = mzConverter.WKT2mzGeom(geoWkt);
		geo.setSrid(srid);

		mzGeometry cutter = mzConverter.WKT2mzGeom(lineWkt);
		cutter.setSrid(srid);
		// As in modifyBoundary, the cutter must be a multi-line string, and only its path is
		// passed to Cut.
		mzMultiLineString line = (mzMultiLineString) cutter;

		mzGeometrySet resultGeo = mzSpatialAnylize.Cut(geo, line.GetPath(), tolerance);
		// Each piece returned by the cut becomes one WKT string, in the order the set holds them;
		// an empty set gives an empty list.
		for (int idx = 0; idx < resultGeo.GetGeometryCount(); idx++) {
			String item = mzConverter.mzGeom2WKT(resultGeo.GetGeometry(idx));
			resultArray.add(item);
		}

		return resultArray;
	}

	@Override
	public List<String> intersect(String geoWkt, String geo1Wkt, int srid, double tolerance) throws ServiceException {
		initLibraryPath();
		List<String> resultArray = new ArrayList<String>();
		
		mzGeometry geo = mzConverter.WKT2mzGeom(geoWkt);
		geo.setSrid(srid);
		mzGeometry geo1 = mzConverter.WKT2mzGeom(geo1Wkt);
		geo1.setSrid(srid);

		mzGeometrySet resultGeo = mzSpatialAnylize.Intersect(geo, geo1, tolerance);
		for (int idx = 0; idx < resultGeo.GetGeometryCount(); idx++) {
			String item = mzConverter.mzGeom2WKT(resultGeo.GetGeometry(idx));
			resultArray.add(item);
		}

		return resultArray;
	}
	
	@Override
	public String union(String geo0Wkt, String geo1Wkt, int srid, double tolerance) throws ServiceException {
		initLibraryPath();
		mzGeometry geo0 = mzConverter.WKT2mzGeom(geo0Wkt);
		geo0.setSrid(srid);
		
		mzGeometry geo1 = mzConverter.WKT2mzGeom(geo1Wkt);
		geo1.setSrid(srid);

		mzGeometry resultGeo = mzSpatialAnylize.Union(geo0, geo1, tolerance);

		String result = mzConverter.mzGeom2WKT(resultGeo);

		return result;
	}

	@Override
	public String difference(String geo0Wkt, String geo1Wkt, int srid, double tolerance) throws ServiceException {
		initLibraryPath();
		mzGeometry geo0 = mzConverter.WKT2mzGeom(geo0Wkt);
		geo0.setSrid(srid);
		
		mzGeometry geo1 = mzConverter.WKT2mzGeom(geo1Wkt);
		geo1.setSrid(srid);

		// A difference is not symmetric, so geo0 and geo1 are passed in the caller's order.
		mzGeometry resultGeo = mzSpatialAnylize.Difference(geo0, geo1, tolerance);

		String result = mzConverter.mzGeom2WKT(resultGeo);

		return result;
	}

	// Adds the "dll" folder under the classpath root to the JVM's native search path and loads the native libraries
	protected void initLibraryPath() {
		// For a classpath directory this is its path with a trailing slash, e.g. /app/classes/
		// gives /app/classes/dll.
		String classPath = this.getClass().getResource("/").getPath();
		String dllPath = classPath + "dll";
		try {
			// sys_paths is ClassLoader's private cached copy of the library search path that
			// System.loadLibrary consults, so changing java.library.path after startup would not
			// reach it.
			Field field = ClassLoader.class.getDeclaredField("sys_paths");
			field.setAccessible(true);

			String[] path = (String[]) field.get(null);
			// Each call appends dllPath again, so repeated calls lengthen the search path by one
			// entry each time.
			String[] tem = new String[path.length + 1];
			System.arraycopy(path, 0, tem, 0, path.length);
			tem[path.length] = dllPath;
			field.set(null, tem);
			// Libraries are loaded by platform-mapped name in this fixed order; loading one
			// already loaded by this class loader does nothing.
			System.loadLibrary("sqlite3");
			System.loadLibrary("TopoLib");
			System.loadLibrary("mzfoundation");
			System.loadLibrary("mzmathlib");
			System.loadLibrary("mzspatialreference");
			System.loadLibrary("mzgeometry");
			System.loadLibrary("jni");
		} catch (Exception e) {
			// Any failure, such as a missing field or library, is only printed, and the caller
			// carries on.
			e.printStackTrace();
		}
	}

	// Invokes finalize on every native library held by the class loader to unload it
	@PreDestroy
	protected void unloadDynamicLibs() {
		try {
			// System.loadLibrary records libraries against the calling class's loader, so this
			// loader's list includes those loaded in initLibraryPath.
			ClassLoader classLoader = this.getClass().getClassLoader();
			Field field = ClassLoader.class.getDeclaredField("nativeLibraries");
			field.setAccessible(true);
			Vector<?> libs = (Vector<?>) field.get(classLoader);

			for (Iterator<?> it = libs.iterator(); it.hasNext();) {
				Object o = it.next();

				// The method must be declared by the entry's own class; otherwise the exception
				// leaves the loop and is only printed.
				Method finalize = o.getClass().getDeclaredMethod("finalize");
				finalize.setAccessible(true);
				finalize.invoke(o);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
